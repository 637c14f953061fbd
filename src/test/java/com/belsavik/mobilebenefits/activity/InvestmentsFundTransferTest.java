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
        DemoSession.logInToSharedServer();
    }

    /**
     * Dollar to dollar: sells from funds 12 and 1 both count (fund 1's entry leaves fund 12 alone); Next on the buy
     * side (funds not being sold) stays off while money is unassigned and leads to the summary once what remains is exactly zero.
     */
    @Test
    public void dollarToDollarNeedsNothingRemaining() throws Exception {
        Activity sell = manage("Transfer dollars to dollars");
        sellOrBuy(sell, "Money Market Fund", R.id.textinputedittext_investmentstransferdollartodollarsellenterdollaramount_selldollaramount,
                "200", R.id.button_investmentstransferdollartodollarsellenterdollaramount_save);
        sellOrBuy(sell, "US Stock Index Fund", R.id.textinputedittext_investmentstransferdollartodollarsellenterdollaramount_selldollaramount,
                "300", R.id.button_investmentstransferdollartodollarsellenterdollaramount_save);
        assertEquals("$500.00", shown(sell, R.id.textview_investmentstransferdollartodollarsell_totaldollaramount).getText().toString());
        sell.findViewById(R.id.button_investmentstransferdollartodollarsell_next).performClick();

        Activity buy = next(sell);
        sellOrBuy(buy, "International Stock Fund", R.id.textinputedittext_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount,
                "400", R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        assertEquals("$100.00", shown(buy, R.id.textview_investmentstransferdollartodollarbuy_remainingdollaramount).getText().toString());
        assertFalse(buy.findViewById(R.id.button_investmentstransferdollartodollarbuy_next).isEnabled());

        sellOrBuy(buy, "International Stock Fund", R.id.textinputedittext_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount,
                "500", R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        buy.findViewById(R.id.button_investmentstransferdollartodollarbuy_next).performClick();
        Activity summary = next(buy);
        DemoSession.idleUntil(() -> summary.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_buy) != null);
        assertEquals(2, ((RecyclerView) summary.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_sell)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) summary.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_buy)).getAdapter().getItemCount());
    }

    /** Opens the fund's entry screen from its row, types the amount and saves it back to the list. */
    private static void sellOrBuy(Activity activity, String fund, int field, String amount, int save) {
        tap(activity, fund);
        DemoSession.idleUntil(() -> activity.findViewById(field) != null);
        enter(activity, field, amount, save);
        DemoSession.idleUntil(() -> activity.findViewById(field) == null);
    }
}
