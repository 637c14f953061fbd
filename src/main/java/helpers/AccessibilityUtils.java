package helpers;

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
}
