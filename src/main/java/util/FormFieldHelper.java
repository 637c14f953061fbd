package util;

import android.text.TextUtils;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Reads and totals the amount fields of the investments screens and shows their errors. A fund
 * is a list ("InvestmentsTransferToFund_3"); its amount is the text-field item whose content
 * starts with the field name ("InvestmentsTransferToFundText_3"). An empty field counts as 0.
 */
public final class FormFieldHelper {

    private static final String TO_FUND = "InvestmentsTransferToFund";
    private static final String FROM_FUND = "InvestmentsTransferFromFund";
    private static final String FROM_FUND_TEXT = "InvestmentsTransferFromFundText";

    private FormFieldHelper() {
    }

    public static void showError(TextInputLayout layout, String message) {
        layout.setError(message);
    }

    public static void hideError(TextInputLayout layout) {
        layout.setError(null);
    }

    /** The list's text field named by prefix (its content carries the fund's id), or null. */
    public static ListItem findListItem(ScreenList list, String prefix) {
        if (list != null && list.listItems != null) {
            for (ListItem item : list.listItems) {
                if (item != null && item.content != null && item.content.startsWith(prefix)
                        && item.input != null && item.input.textField != null) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The field's amount; empty or not a number is 0. */
    public static BigDecimal getDecimalValue(ListItem item) {
        try {
            String value = item.input.textField.getValue();
            return TextUtils.isEmpty(value) ? BigDecimal.ZERO : AmountFormatter.parseDecimal(value);
        } catch (ParseException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The field's whole number (a percent or whole dollars); empty is 0. */
    public static int getIntegerValue(ListItem item) {
        return toInt(item.input.textField.getValue());
    }

    /** The whole number the server sent for the field (its default), before any edit. */
    public static int getOriginalIntValue(ListItem item) {
        return toInt(item.input.textField.defaultValue);
    }

    /** The sum of the amounts of every list named listPrefix*, field fieldPrefix*. */
    public static BigDecimal sumListItemValues(Screen screen, String listPrefix, String fieldPrefix) {
        BigDecimal total = BigDecimal.ZERO;
        for (ScreenList list : ResourceQuery.getLists(listPrefix, screen)) {
            ListItem item = findListItem(list, fieldPrefix);
            if (item != null) {
                total = total.add(getDecimalValue(item));
            }
        }
        return total;
    }

    /** The sum of the whole percents of every list named listPrefix*, field fieldPrefix*. */
    public static int getTotalPercent(Screen screen, String listPrefix, String fieldPrefix) {
        int total = 0;
        for (ScreenList list : ResourceQuery.getLists(listPrefix, screen)) {
            ListItem item = findListItem(list, fieldPrefix);
            if (item != null) {
                total += getIntegerValue(item);
            }
        }
        return total;
    }

    /**
     * True for a fund to buy that this transfer sells from: money can't go back into the fund it
     * leaves, so the buy step leaves it out. The two lists share the fund's id suffix.
     */
    public static boolean isListHidden(ScreenList list, Screen screen) {
        if (list.content == null || !list.content.startsWith(TO_FUND)) {
            return false;
        }
        ScreenList from = ResourceQuery.getFirstList(FROM_FUND + list.content.substring(TO_FUND.length()), screen);
        ListItem sell = findListItem(from, FROM_FUND_TEXT);
        return sell != null && AmountHelper.hasValue(getDecimalValue(sell));
    }

    /** True when any fund's sell field holds an amount other than 0; the buy fields don't count. */
    public static boolean hasAnyNonZeroValue(Screen screen) {
        return AmountHelper.hasValue(sumListItemValues(screen, FROM_FUND, FROM_FUND_TEXT));
    }

    /** A number the server sends as text ("100.00", "$1,000"); null when there is none. */
    public static BigDecimal parseDecimal(String text) {
        try {
            return TextUtils.isEmpty(text) ? null : AmountFormatter.parseDecimal(text.replace("$", ""));
        } catch (ParseException e) {
            return null;
        }
    }

    private static int toInt(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : AmountFormatter.parseDecimal(value).intValue();
        } catch (ParseException e) {
            return 0;
        }
    }
}
