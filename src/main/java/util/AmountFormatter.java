package util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads amounts the user types and writes amounts for display and for the form. Money is a
 * BigDecimal in US dollars; percents and whole-dollar thresholds are ints.
 */
public final class AmountFormatter {

    /** Digits with at most one decimal point, after grouping commas are dropped: "1,250.5", ".5", "12.". */
    private static final Pattern DECIMAL = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern WHOLE = Pattern.compile("-?\\d+");

    private AmountFormatter() {
    }

    /**
     * The typed amount with the scale as typed, so the callers can refuse more than two decimal
     * places ("1.005" has scale 3). Anything but a plain number throws.
     */
    public static BigDecimal parseDecimal(String text) throws ParseException {
        String plain = withoutGrouping(text);
        if (!DECIMAL.matcher(plain).matches()) {
            throw new ParseException("Not an amount: " + text, 0);
        }
        return new BigDecimal(plain);
    }

    /** A whole-dollar amount; cents, letters or a number past int throw. */
    public static int parseWholeDollars(String text) throws ParseException {
        String plain = withoutGrouping(text);
        if (!WHOLE.matcher(plain).matches()) {
            throw new ParseException("Not a whole-dollar amount: " + text, 0);
        }
        try {
            return Integer.parseInt(plain);
        } catch (NumberFormatException e) {
            throw new ParseException("Too large: " + text, 0);
        }
    }

    /** Dollars for display, "$1,234.56" or "-$50.00"; no amount shows as "$0.00". */
    public static String formatCurrency(BigDecimal amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount == null ? BigDecimal.ZERO : amount);
    }

    /** The amount as an input holds it: a plain number, no "$" and no grouping ("1234.5"). */
    public static String toInputString(BigDecimal amount) {
        return amount.toPlainString();
    }

    /** A whole number as the form and the input take it, no grouping ("1500", "25"). */
    public static String formatAmount(int amount) {
        return Integer.toString(amount);
    }

    /** A whole percent for display, "25%". */
    public static String formatPercent(int percent) {
        return percent + "%";
    }

    private static String withoutGrouping(String text) {
        return text == null ? "" : text.trim().replace(",", "");
    }
}
