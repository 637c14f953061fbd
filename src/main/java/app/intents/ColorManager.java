package app.intents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.rki.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import javax.inject.Inject;

/**
 * Applies the app's colours to views; injected where views are styled. One method per kind of
 * view or text: the brand colour (colorPrimary) for actions, titles and icons, the text colours
 * for body and secondary text.
 */
public class ColorManager {

    @Inject
    public ColorManager() {
    }

    private static int color(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    private static ColorStateList colors(View view, int colorRes) {
        return ColorStateList.valueOf(color(view.getContext(), colorRes));
    }

    /** A main action (a MaterialButton or a floating action button): filled with the brand colour, its text or icon light. */
    public void styleButton(View button) {
        ViewCompat.setBackgroundTintList(button, colors(button, R.color.colorPrimary));
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(colors(button, R.color.styler_background));
        } else if (button instanceof ImageView) {
            ImageViewCompat.setImageTintList((ImageView) button, colors(button, R.color.styler_background));
        }
    }

    /** A second action beside a main one: outlined in the brand colour. */
    public void styleSecondaryButton(MaterialButton button) {
        button.setBackgroundTintList(colors(button, R.color.styler_background));
        button.setStrokeColor(colors(button, R.color.colorPrimary));
        button.setStrokeWidth(button.getResources().getDimensionPixelSize(R.dimen.styler_strokewidth));
        button.setTextColor(colors(button, R.color.colorPrimary));
    }

    public void styleCardView(MaterialCardView card) {
        card.setCardBackgroundColor(colors(card, R.color.styler_background));
        card.setStrokeColor(color(card.getContext(), R.color.styler_band));
        card.setStrokeWidth(card.getResources().getDimensionPixelSize(R.dimen.styler_strokewidth));
    }

    /** The title of a card, section, screen or row. */
    public void styleCardTitle(TextView title) {
        title.setTextColor(colors(title, R.color.colorPrimaryDark));
    }

    /** Prominent text, such as a tappable row's main line: the brand colour. */
    public void stylePrimaryText(TextView text) {
        text.setTextColor(colors(text, R.color.colorPrimary));
    }

    /** Ordinary text: labels, values, messages. */
    public void applyBodyColor(TextView text) {
        text.setTextColor(colors(text, R.color.styler_text));
    }

    /** Text under a row's main line: subtitles, tickers, amounts. */
    public void applySecondaryTextColor(TextView text) {
        text.setTextColor(colors(text, R.color.colormanager_secondarytext));
    }

    /** Text that invites a tap, such as "add pages" or "more". */
    public void styleAccentText(TextView text) {
        text.setTextColor(colors(text, R.color.colorAccent));
    }

    /** Errors, alerts and warnings. */
    public void applyErrorColor(TextView text) {
        text.setTextColor(colors(text, R.color.colormanager_error));
    }

    /** A list of rows: the screen's background, rows parted by a thin band-coloured line. */
    public void styleListView(ListView listView) {
        listView.setBackgroundColor(color(listView.getContext(), R.color.styler_background));
        listView.setDivider(new ColorDrawable(color(listView.getContext(), R.color.styler_band)));
        listView.setDividerHeight(1);
    }

    /** The band behind a screen's heading and subheading: the brand colour. */
    public void styleHeaderContainer(View container) {
        container.setBackgroundColor(color(container.getContext(), R.color.colorPrimary));
    }

    /** A heading on the header band. */
    public void styleHeading(TextView heading) {
        heading.setTextColor(colors(heading, R.color.styler_background));
    }

    /** A subheading on the header band: light, a little fainter than the heading. */
    public void styleSubheading(TextView subheading) {
        subheading.setTextColor(colors(subheading, R.color.colormanager_onprimarysecondary));
    }

    public void styleTextInputLayout(TextInputLayout layout) {
        layout.setBoxStrokeColor(color(layout.getContext(), R.color.colorPrimary));
        layout.setHintTextColor(colors(layout, R.color.colorPrimary));
    }

    public void applyCheckBoxStyle(CheckBox checkBox) {
        CompoundButtonCompat.setButtonTintList(checkBox, colors(checkBox, R.color.colorPrimary));
        checkBox.setTextColor(colors(checkBox, R.color.styler_text));
    }

    public void tintIcon(ImageView icon) {
        ImageViewCompat.setImageTintList(icon, colors(icon, R.color.colorPrimary));
    }

    /** A picture that marks success. */
    public void styleAsGreenColor(ImageView picture) {
        ImageViewCompat.setImageTintList(picture, colors(picture, R.color.colormanager_success));
    }

    public void applySelectedTabColor(TextView tabTitle) {
        tabTitle.setTextColor(colors(tabTitle, R.color.colorPrimary));
    }

    public void applyUnselectedTabColor(TextView tabTitle) {
        tabTitle.setTextColor(colors(tabTitle, R.color.colormanager_secondarytext));
    }

    /** A tab's background (its selection indicator) in the brand colour. */
    public void tintTabBackground(Drawable background) {
        background.mutate().setTint(color(MobileBenefits.getAppContext(), R.color.colorPrimary));
    }
}
