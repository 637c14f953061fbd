package util;

import java.math.BigDecimal;

/**
 * Compares and converts money amounts. Comparisons go by value, so 1.5 and 1.50 are equal.
 */
public final class AmountHelper {

    private AmountHelper() {
    }

    /**
     * A server limit (a double) as an amount, through its shortest decimal text, so 1000.1 stays
     * exactly 1000.1 and an amount equal to the limit compares equal.
     */
    public static BigDecimal toBigDecimal(double value) {
        return BigDecimal.valueOf(value);
    }

    /** True for zero and for no amount at all. */
    public static boolean isZero(BigDecimal amount) {
        return amount == null || amount.signum() == 0;
    }

    /** True for an amount other than zero. */
    public static boolean hasValue(BigDecimal amount) {
        return !isZero(amount);
    }

    public static boolean isPositive(BigDecimal amount) {
        return amount != null && amount.signum() > 0;
    }

    public static boolean isLessThan(BigDecimal amount, BigDecimal other) {
        return amount.compareTo(other) < 0;
    }

    public static boolean isGreaterThan(BigDecimal amount, BigDecimal other) {
        return amount.compareTo(other) > 0;
    }

    public static boolean isGreaterThanOrEqualTo(BigDecimal amount, BigDecimal other) {
        return amount.compareTo(other) >= 0;
    }

    public static boolean isEqualTo(BigDecimal amount, BigDecimal other) {
        return amount.compareTo(other) == 0;
    }

    /** The amount as text that keeps it exactly, for a Bundle; null stays null. */
    public static String toCanonicalString(BigDecimal amount) {
        return amount == null ? null : amount.toPlainString();
    }

    /** Reads toCanonicalString's text back; null stays null. */
    public static BigDecimal fromCanonicalString(String text) {
        return text == null ? null : new BigDecimal(text);
    }
}
