package com.belsavik.mobilebenefits.activity;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsavik.mobilebenefits.rki.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import app.intents.ColorManager;

/**
 * Gives the login screens' views the app's colours: the brand colour for actions and input
 * outlines, the text colour for labels, and the passcode squares filled or empty.
 */
public class TextInputStyler {

    private static int color(View view, int colorRes) {
        return ContextCompat.getColor(view.getContext(), colorRes);
    }

    /** The screen's background. */
    public static void styleContainer(View view) {
        view.setBackgroundColor(color(view, R.color.styler_background));
    }

    /** A row set apart from the screen, such as the new-user row. */
    public static void styleLinearLayout(View view) {
        view.setBackgroundColor(color(view, R.color.styler_band));
    }

    public static void styleLabel(TextView label) {
        label.setTextColor(color(label, R.color.styler_text));
    }

    public static void styleInputLayout(TextInputLayout layout) {
        int primary = color(layout, R.color.colorPrimary);
        layout.setBoxStrokeColor(primary);
        layout.setHintTextColor(ColorStateList.valueOf(primary));
    }

    /** The main action: filled with the brand colour, as ColorManager colours action buttons. */
    public static void stylePrimaryButton(MaterialButton button) {
        new ColorManager().applyButtonColors(button);
    }

    /** A second action: outlined in the brand colour. */
    public static void styleSecondaryButton(MaterialButton button) {
        int primary = color(button, R.color.colorPrimary);
        button.setBackgroundTintList(ColorStateList.valueOf(color(button, R.color.styler_background)));
        button.setStrokeColor(ColorStateList.valueOf(primary));
        button.setStrokeWidth(button.getResources().getDimensionPixelSize(R.dimen.styler_strokewidth));
        button.setTextColor(primary);
    }

    /** A link-like action: brand-coloured text. */
    public static void styleButton(MaterialButton button) {
        button.setTextColor(color(button, R.color.colorPrimary));
    }

    /** The least prominent action: text in the label colour. */
    public static void styleTertiaryButton(MaterialButton button) {
        button.setTextColor(color(button, R.color.styler_text));
    }

    /** A passcode square: outlined in the brand colour; setCardVisible fills it. */
    public static void styleSquare(MaterialCardView card) {
        card.setStrokeColor(color(card, R.color.colorPrimary));
        card.setStrokeWidth(card.getResources().getDimensionPixelSize(R.dimen.styler_strokewidth));
    }

    /**
     * Shows whether a passcode digit has been typed for this square: filled with the brand colour
     * when it has, the background colour when not.
     */
    public static void setCardVisible(MaterialCardView card, Boolean filled) {
        card.setCardBackgroundColor(color(card, filled ? R.color.colorPrimary : R.color.styler_background));
    }
}
