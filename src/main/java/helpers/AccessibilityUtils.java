package helpers;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Builds the texts accessibility services read out.
 */
public class AccessibilityUtils {

    /**
     * Joins two descriptions into one read-out, "first, second", leaving out a part that is null or
     * empty.
     */
    public static String combine(String first, String second) {
        boolean hasFirst = first != null && !first.isEmpty();
        boolean hasSecond = second != null && !second.isEmpty();
        if (hasFirst && hasSecond) {
            return first + ", " + second;
        }
        return hasFirst ? first : (hasSecond ? second : "");
    }

    /**
     * The read-out of a row that opens the screen titled title: the title itself, and "" for none, so
     * a reader never falls back to reading the icon's file name.
     */
    public static String getTitleLabel(String title) {
        return title == null ? "" : title;
    }

    /** Tells accessibility services that view heads the content after it, so they can jump to it. */
    public static void markAsHeading(View view) {
        ViewCompat.setAccessibilityHeading(view, true);
    }
}
