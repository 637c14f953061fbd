package util;

/**
 * Checks free text, such as a transaction note, against characters the service does not take.
 */
public final class TextValidator {

    private TextValidator() {
    }

    /** True when text holds any character of chars; no chars (null or empty) refuse nothing. */
    public static boolean containsSpecialChars(String text, String chars) {
        if (text == null || chars == null) {
            return false;
        }
        for (int i = 0; i < chars.length(); i++) {
            if (text.indexOf(chars.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
