/*
 * Checks the helpers the investment screens share: parsing typed amounts and formatting them back,
 * comparing server limits with typed values, totalling fund fields on a Screen, checking note
 * characters, counting days and making service links clickable. Each test builds its input by
 * hand, calls the static helpers and asserts their results, under Robolectric so Android text,
 * intents and preferences work.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.intents.AdvancedOptionsPrefs;

/**
 * The money, percent and date rules the investments screens share.
 */
@RunWith(RobolectricTestRunner.class)
public class InvestmentRulesTest {

    /**
     * Passes only when the parser throws ParseException; a returned value reaches fail, and any
     * other exception errors the test rather than counting as a refusal.
     */
    private static void assertNotAnAmount(String text, boolean wholeDollars) {
        try {
            if (wholeDollars) {
                AmountFormatter.parseWholeDollars(text);
            } else {
                AmountFormatter.parseDecimal(text);
            }
            fail("taken: " + text);
        } catch (ParseException expected) {
        }
    }

    @Test
    public void typedAmountsKeepTheirScaleAndAnythingElseIsRefused() throws Exception {
        // the callers refuse more than two decimal places by the scale as typed
        assertEquals(3, AmountFormatter.parseDecimal("1.005").scale());
        // BigDecimal.equals also compares scale, so the grouped text must parse to 1250.50 with
        // both decimals kept.
        assertEquals(new BigDecimal("1250.50"), AmountFormatter.parseDecimal("1,250.50"));
        assertEquals(new BigDecimal(".5"), AmountFormatter.parseDecimal(".5"));
        // Empty text, letters, exponent notation, a currency sign, two points and a lone point are
        // all refused.
        for (String text : new String[] {"", "12a", "1e5", "$5", "1.2.3", "."}) {
            assertNotAnAmount(text, false);
        }
        assertEquals(1500, AmountFormatter.parseWholeDollars("1,500"));
        for (String text : new String[] {"12.5", "99999999999", "abc"}) {
            assertNotAnAmount(text, true);
        }
    }

    @Test
    public void amountsShowAsDollarsAndGoIntoFieldsAsPlainNumbers() {
        assertEquals("$1,234.56", AmountFormatter.formatCurrency(new BigDecimal("1234.56")));
        // an over-allocated dollar-to-dollar buy shows what remains below zero
        assertEquals("-$50.00", AmountFormatter.formatCurrency(new BigDecimal("-50")));
        // Half a cent rounds up; half-even rounding would give $0.00.
        assertEquals("$0.01", AmountFormatter.formatCurrency(new BigDecimal("0.005")));
        assertEquals("$0.00", AmountFormatter.formatCurrency(null));
        // The field form has no sign or grouping and keeps the scale as given, not padded to
        // cents.
        assertEquals("1234.5", AmountFormatter.toInputString(new BigDecimal("1234.5")));
        assertEquals("1500", AmountFormatter.formatAmount(1500));
        assertEquals("25%", AmountFormatter.formatPercent(25));
    }

    @Test
    public void serverLimitsCompareExactlyWithTypedAmounts() {
        // a double limit read as its shortest text, so selling exactly the limit hits the liquidation rule
        BigDecimal max = AmountHelper.toBigDecimal(1000.1);
        // Compared by value, so scale 2 against scale 1 is equal and not greater.
        assertTrue(AmountHelper.isEqualTo(new BigDecimal("1000.10"), max));
        assertFalse(AmountHelper.isGreaterThan(new BigDecimal("1000.10"), max));
        assertTrue(AmountHelper.isZero(null));
        assertTrue(AmountHelper.isZero(new BigDecimal("0.00")));
        assertFalse(AmountHelper.isPositive(null));
        // The canonical string round trip keeps the scale of 12.50, and null comes back as null.
        assertEquals(2, AmountHelper.fromCanonicalString(AmountHelper.toCanonicalString(new BigDecimal("12.50"))).scale());
        assertNull(AmountHelper.fromCanonicalString(AmountHelper.toCanonicalString(null)));
    }

    /**
     * Builds one fund's list: its content names the fund, its one item's content names the field,
     * and that field holds the value, which may be null.
     */
    private static ScreenList fund(String content, String field, String value) {
        ListItem item = new ListItem();
        item.content = field;
        item.input = new ListItemInput();
        item.input.textField = new TextFieldInput();
        item.input.textField.setValue(value);
        ScreenList list = new ScreenList();
        list.content = content;
        list.listItems.add(item);
        return list;
    }

    @Test
    public void fundTotalsReadEachFundsOwnFieldAndABuyLeavesOutTheFundsSoldFrom() {
        Screen screen = new Screen();
        screen.lists = new ArrayList<>();
        screen.lists.add(fund("InvestmentsTransferFromFund_1", "InvestmentsTransferFromFundText_1", "100.25"));
        screen.lists.add(fund("InvestmentsTransferFromFund_12", "InvestmentsTransferFromFundText_12", "50"));
        screen.lists.add(fund("InvestmentsTransferFromFund_2", "InvestmentsTransferFromFundText_2", null));
        ScreenList buy1 = fund("InvestmentsTransferToFund_1", "InvestmentsTransferToFundText_1", "30");
        ScreenList buy2 = fund("InvestmentsTransferToFund_2", "InvestmentsTransferToFundText_2", "70");
        screen.lists.add(buy1);
        screen.lists.add(buy2);

        // Fund 12 shares fund 1's prefix yet its 50 counts once, and fund 2's null adds nothing:
        // 100.25 + 50 = 150.25; the buys total 30 + 70 = 100 percent.
        assertEquals(new BigDecimal("150.25"), FormFieldHelper.sumListItemValues(screen, "InvestmentsTransferFromFund", "InvestmentsTransferFromFundText"));
        assertEquals(100, FormFieldHelper.getTotalPercent(screen, "InvestmentsTransferToFund", "InvestmentsTransferToFundText"));
        // The buy into fund 1 is hidden because fund 1 has an amount sold from it; fund 2 has
        // none.
        assertTrue(FormFieldHelper.isListHidden(buy1, screen));
        assertFalse(FormFieldHelper.isListHidden(buy2, screen));
        assertTrue(FormFieldHelper.hasAnyNonZeroValue(screen));

        // Once every field is cleared, nothing is sold from fund 1 and its buy shows again.
        for (ListItem item : screen.getInputItems()) {
            item.input.textField.setValue(null);
        }
        assertFalse(FormFieldHelper.isListHidden(buy1, screen));
        // a buy percent is no sell
        buy1.listItems.get(0).input.textField.setValue("30");
        assertFalse(FormFieldHelper.hasAnyNonZeroValue(screen));
    }

    @Test
    public void notesRefuseOnlyTheCharactersTheServiceNames() {
        // An empty or null set of characters refuses nothing.
        assertTrue(TextValidator.containsSpecialChars("a<b", "<>&"));
        assertFalse(TextValidator.containsSpecialChars("plain note", "<>&"));
        assertFalse(TextValidator.containsSpecialChars("a<b", ""));
        assertFalse(TextValidator.containsSpecialChars("a<b", null));
    }

    @Test
    public void aSuspensionCountsCalendarDaysWhicheverDateComesFirst() {
        // 23:59 on 30 June to 00:01 on 28 September is 89 days and 2 minutes elapsed, yet 90 is
        // expected: July 31 + August 31 + September 28 calendar days.
        Calendar today = new GregorianCalendar(2026, Calendar.JUNE, 30, 23, 59);
        Calendar chosen = new GregorianCalendar(2026, Calendar.SEPTEMBER, 28, 0, 1);
        assertEquals(90, CalendarUtils.daysBetween(chosen, today));
        assertEquals(90, CalendarUtils.daysBetween(today, chosen));
        // addDays hands back a calendar in July while today stays on the 30th, so its argument is
        // left unchanged.
        Calendar tomorrow = CalendarUtils.addDays(today, 1);
        assertEquals(Calendar.JULY, tomorrow.get(Calendar.MONTH));
        assertEquals(30, today.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void aServicePathInATextOpensAtTheServiceUrl() {
        // Stored first so the click has a base for the relative href.
        AdvancedOptionsPrefs.getInstance(RuntimeEnvironment.getApplication()).setServiceUrl("https://127.0.0.1:8443/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anchor is stripped to its text and leaves one clickable span.
        Spanned text = (Spanned) LinkTextFormatter.format("Read the <a href=\"/portal/investments-terms\">terms</a>.", activity);
        assertEquals("Read the terms.", text.toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Robolectric's shadow records the intent the click starts; the base's trailing slash and
        // the path's leading slash join as one.
        links[0].onClick(new TextView(activity));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://127.0.0.1:8443/portal/investments-terms", opened.getDataString());
    }
}
