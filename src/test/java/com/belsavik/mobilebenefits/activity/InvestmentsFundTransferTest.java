/*
 * Robolectric tests for the transfer flows between funds and the realign flows, each reached from
 * the manage-investments list after a login. manage opens a flow by its row text. sellOrBuy then
 * opens a fund's entry screen, saves an amount and waits for that entry to close, so the list
 * underneath already holds the amount when the test goes on. Tests check running totals, whether
 * Next is enabled, how many rows the summary lists hold and, for realign, the values posted to the
 * server. worded waits for views to appear before they are used or asserted on.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.DemoSession.enter;
import static testsupport.DemoSession.manage;
import static testsupport.DemoSession.next;
import static testsupport.DemoSession.shown;
import static testsupport.DemoSession.tap;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.DemoSession;

/** Issue 12: transfers between funds (dollars and percents) and realign, opened from "Manage investments". */
@RunWith(RobolectricTestRunner.class)
public class InvestmentsFundTransferTest {

    @Before
    public void logIn() throws Exception {
        // Posted screens are read through DemoSession.fetch, so the server this call returns is
        // not kept.
        DemoSession.logInToSharedServer();
    }

    /**
     * Dollar to dollar: sells from funds 12 and 1 both count (fund 1's entry leaves fund 12 alone); Next on the buy
     * side (funds not being sold) stays off while money is unassigned and leads to the summary once what remains is exactly zero.
     */
    @Test
    public void dollarToDollarNeedsNothingRemaining() throws Exception {
        // Opens the dollar-to-dollar sell list from the manage-investments row with this text.
        Activity sell = manage("Transfer dollars to dollars");
        sellOrBuy(sell, "Money Market Fund", R.id.textinputedittext_investmentsenterdollaramount_dollaramount,
                "200", R.id.button_investmentsenterdollaramount_save);
        sellOrBuy(sell, "US Stock Index Fund", R.id.textinputedittext_investmentsenterdollaramount_dollaramount,
                "300", R.id.button_investmentsenterdollaramount_save);
        // Both entries count: 200 + 300 = 500, shown as $500.00, so the second entry did not
        // overwrite the first.
        assertEquals("$500.00", shown(sell, R.id.textview_investmentstransferdollartodollarsell_totaldollaramount).getText().toString());
        // Waiting for the title and Next to show their words makes sure the list has bound before
        // Next is clicked.
        worded(sell, R.id.textview_investmentstransferdollartodollarsell_currentfundstitle, R.id.button_investmentstransferdollartodollarsell_next);
        sell.findViewById(R.id.button_investmentstransferdollartodollarsell_next).performClick();

        Activity buy = next(sell);
        worded(buy, R.id.textview_investmentstransferdollartodollarbuy_availablefundstitle, R.id.button_investmentstransferdollartodollarbuy_next,
                R.id.button_investmentstransferdollartodollarbuyblockeditem_blocked);
        // Buying 400 against the 500 sold leaves 500 - 400 = 100 unassigned, which the remaining
        // total shows.
        sellOrBuy(buy, "International Stock Fund", R.id.textinputedittext_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount,
                "400", R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        assertEquals("$100.00", shown(buy, R.id.textview_investmentstransferdollartodollarbuy_remainingdollaramount).getText().toString());
        // While money is still unassigned, Next is disabled.
        assertFalse(buy.findViewById(R.id.button_investmentstransferdollartodollarbuy_next).isEnabled());

        // The second entry for the same fund has to replace the first: 500 sold minus 500 bought
        // leaves zero, which enables Next, whereas adding it to the 400 would overshoot.
        sellOrBuy(buy, "International Stock Fund", R.id.textinputedittext_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount,
                "500", R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        buy.findViewById(R.id.button_investmentstransferdollartodollarbuy_next).performClick();
        Activity summary = next(buy);
        // The summary binds after it opens, so the test waits for the buy list before counting
        // rows.
        DemoSession.idleUntil(() -> summary.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_buy) != null);
        // There are two sell rows for the two funds sold and one buy row for the single fund
        // bought.
        assertEquals(2, ((RecyclerView) summary.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_sell)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) summary.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_buy)).getAdapter().getItemCount());
        worded(summary, R.id.textview_investmentstransferdollartodollartransactionsummary_selltitle,
                R.id.textview_investmentstransferdollartodollartransactionsummary_buytitle, R.id.button_investmentstransferdollartodollartransactionsummary_next);
    }

    /** Dollar to percent: buy percents totalling 90 keep Next off; at 100 it leads to the summary. */
    @Test
    public void dollarToPercentNeedsHundredPercent() throws Exception {
        // This flow uses the dollar entry screen on the sell side and the shared percent entry
        // screen on the buy side.
        Activity sell = manage("Transfer dollars to percents");
        sellOrBuy(sell, "Money Market Fund", R.id.textinputedittext_investmentsenterdollaramount_dollaramount,
                "250", R.id.button_investmentsenterdollaramount_save);
        worded(sell, R.id.textview_investmentstransferdollartopercentsell_currentfundstitle, R.id.button_investmentstransferdollartopercentsell_next);
        sell.findViewById(R.id.button_investmentstransferdollartopercentsell_next).performClick();

        Activity buy = next(sell);
        worded(buy, R.id.textview_investmentstransferdollartopercentbuy_availablefundstitle, R.id.button_investmentstransferdollartopercentbuy_next);
        // 90 on its own leaves the buy total short of 100.
        sellOrBuy(buy, "US Stock Index Fund", R.id.textinputedittext_investmentsenterpercent_percent,
                "90", R.id.button_investmentsenterpercent_save);
        assertEquals("90%", shown(buy, R.id.textview_investmentstransferdollartopercentbuy_totalpercent).getText().toString());
        assertFalse(buy.findViewById(R.id.button_investmentstransferdollartopercentbuy_next).isEnabled());

        // Another 10 in a second fund makes 90 + 10 = 100, which enables Next.
        sellOrBuy(buy, "International Stock Fund", R.id.textinputedittext_investmentsenterpercent_percent,
                "10", R.id.button_investmentsenterpercent_save);
        buy.findViewById(R.id.button_investmentstransferdollartopercentbuy_next).performClick();
        Activity summary = next(buy);
        // One row for the single fund sold and two for the funds bought.
        assertSummary(summary, R.id.recyclerview_investmentstransferdollartopercenttransactionsummary_sell, 1,
                R.id.recyclerview_investmentstransferdollartopercenttransactionsummary_buy, 2);
        worded(summary, R.id.textview_investmentstransferdollartopercenttransactionsummary_selltitle,
                R.id.textview_investmentstransferdollartopercenttransactionsummary_buytitle, R.id.button_investmentstransferdollartopercenttransactionsummary_next);
    }

    /**
     * Percent to percent: Next stays off until a sell percent is not zero; buy percents totalling 100 reach the summary;
     * back on the sell step with the sell at 0 again, the buy percents alone leave Next off.
     */
    @Test
    public void percentToPercentNeedsASellAndHundredPercent() throws Exception {
        Activity sell = manage("Transfer percents to percents");
        // The sell list fills after a fetch, so the test waits until its adapter holds rows before
        // it checks Next.
        DemoSession.idleUntil(() -> sell.findViewById(R.id.recyclerview_investmentstransferpercenttopercentsell_currentfunds) != null
                && ((RecyclerView) sell.findViewById(R.id.recyclerview_investmentstransferpercenttopercentsell_currentfunds)).getAdapter().getItemCount() > 0);
        // Before any sell percent is entered, Next is disabled.
        assertFalse(sell.findViewById(R.id.button_investmentstransferpercenttopercentsell_next).isEnabled());
        worded(sell, R.id.textview_investmentstransferpercenttopercentsell_currentfundstitle);
        sellOrBuy(sell, "Bond Index Fund", R.id.textinputedittext_investmentsenterpercent_percent,
                "50", R.id.button_investmentsenterpercent_save);
        // After a nonzero sell percent, the test waits for Next to show its word so the click
        // lands on a bound button.
        worded(sell, R.id.button_investmentstransferpercenttopercentsell_next);
        sell.findViewById(R.id.button_investmentstransferpercenttopercentsell_next).performClick();

        Activity buy = next(sell);
        worded(buy, R.id.textview_investmentstransferpercenttopercentbuy_availablefundstitle, R.id.button_investmentstransferpercenttopercentbuy_next);
        // One buy of 100 percent meets the total by itself.
        sellOrBuy(buy, "US Stock Index Fund", R.id.textinputedittext_investmentsenterpercent_percent,
                "100", R.id.button_investmentsenterpercent_save);
        buy.findViewById(R.id.button_investmentstransferpercenttopercentbuy_next).performClick();
        Activity summary = next(buy);
        // One row each: the bond fund sold and the stock fund bought.
        assertSummary(summary, R.id.recyclerview_investmentstransferpercenttopercenttransactionsummary_sell, 1,
                R.id.recyclerview_investmentstransferpercenttopercenttransactionsummary_buy, 1);
        worded(summary, R.id.textview_investmentstransferpercenttopercenttransactionsummary_selltitle,
                R.id.textview_investmentstransferpercenttopercenttransactionsummary_buytitle, R.id.button_investmentstransferpercenttopercenttransactionsummary_next);

        // The sell activity is still alive beneath the summary, so the test edits it directly;
        // putting its only sell back to 0 must disable Next even though the buys still total 100.
        sellOrBuy(sell, "Bond Index Fund", R.id.textinputedittext_investmentsenterpercent_percent,
                "0", R.id.button_investmentsenterpercent_save);
        assertFalse(sell.findViewById(R.id.button_investmentstransferpercenttopercentsell_next).isEnabled());
    }

    /**
     * Realign, and realign and update future elections: the list's Next stays off while the new percents total 90
     * and at 100 posts them directly (fund 1's entry leaves fund 12 alone), on to the disclaimer.
     */
    @Test
    public void realignPostsHundredPercent() throws Exception {
        // The two realign variants share the entry screen and Next button ids and differ only in
        // the row text, the screen URI that is posted and the prefix of the field keys.
        realign("Realign my funds", "/screens/investments-realign", "InvestmentsRealignFundText_",
                R.id.textinputedittext_investmentsenterpercent_percent, R.id.button_investmentsenterpercent_save,
                R.id.button_investmentsrealign_next);
        realign("Realign and update my elections", "/screens/investments-realign-update", "InvestmentsRealignAndUpdateFundText_",
                R.id.textinputedittext_investmentsenterpercent_percent, R.id.button_investmentsenterpercent_save,
                R.id.button_investmentsrealign_next);
    }

    /**
     * Enters two fund percents on the chosen realign list, checks that Next stays off until the
     * second one, then checks the posted screen.
     */
    private static void realign(String row, String uri, String field, int percent, int save, int nextButton) throws Exception {
        Activity list = manage(row);
        sellOrBuy(list, "US Stock Index Fund", percent, "30", save);
        // After the first entry the total is still short of 100.
        assertFalse(list.findViewById(nextButton).isEnabled());
        sellOrBuy(list, "Money Market Fund", percent, "20", save);
        // The second entry brings the total to 100, so Next posts the percents without a summary
        // step.
        list.findViewById(nextButton).performClick();
        // The disclaimer is recognised by the simple class name of the activity that was started.
        assertEquals("AcceptDocumentActivity", next(list).getClass().getSimpleName());
        // The server's copy of the screen is fetched to confirm what was posted.
        Screen posted = DemoSession.fetch(uri);
        // Key suffix 1 holds the US Stock Index Fund's 30 and suffix 12 the Money Market Fund's
        // 20, so each entry reached its own fund.
        assertEquals("30", ResourceQuery.getFirstListItem(field + "1", posted).input.textField.getValue());
        assertEquals("20", ResourceQuery.getFirstListItem(field + "12", posted).input.textField.getValue());
    }

    /** Waits for the summary and checks how many sell and buy rows it lists. */
    private static void assertSummary(Activity summary, int sellList, int sells, int buyList, int buys) {
        // Only the buy list gets a wait; the sell list is read once the buy list has appeared.
        DemoSession.idleUntil(() -> summary.findViewById(buyList) != null);
        assertEquals(sells, ((RecyclerView) summary.findViewById(sellList)).getAdapter().getItemCount());
        assertEquals(buys, ((RecyclerView) summary.findViewById(buyList)).getAdapter().getItemCount());
    }

    /** Waits for each button and card title to show its word. */
    private static void worded(Activity activity, int... ids) {
        for (int id : ids) {
            shown(activity, id);
        }
    }

    /** Opens the fund's entry screen from its row, types the amount and saves it back to the list (its Save worded). */
    private static void sellOrBuy(Activity activity, String fund, int field, String amount, int save) {
        // The entry screen opens inside the same activity, so the test waits for its field to
        // exist rather than for a new activity.
        tap(activity, fund);
        DemoSession.idleUntil(() -> activity.findViewById(field) != null);
        // The Save button must show its word before text is entered and Save is clicked.
        shown(activity, save);
        enter(activity, field, amount, save);
        // Waiting until the field is gone confirms the entry has closed and the list holds the
        // saved amount before the caller checks totals or buttons.
        DemoSession.idleUntil(() -> activity.findViewById(field) == null);
    }
}
