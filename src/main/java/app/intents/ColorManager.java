package app.intents;

import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

import com.belsavik.mobilebenefits.rki.R;
import com.google.android.material.button.MaterialButton;

import javax.inject.Inject;

/**
 * Applies the app's colours to views; injected where views are styled.
 */
public class ColorManager {

    @Inject
    public ColorManager() {
    }

    /** A dialog or list action: filled with the brand colour, with light text. */
    public void applyButtonColors(MaterialButton button) {
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(button.getContext(), R.color.colorPrimary)));
        button.setTextColor(ContextCompat.getColor(button.getContext(), R.color.styler_background));
    }
}
