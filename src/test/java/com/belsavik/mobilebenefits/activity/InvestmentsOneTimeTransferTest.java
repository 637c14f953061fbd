/*
 * Robolectric tests for one-time transfers between the cash balance and funds, each opened by
 * manage from its row text after a fresh login. Tests enter amounts through DemoSession.enter,
 * check the input-layout errors that block a step and follow next into summaries, the disclaimer
 * and the success screen. They confirm posts by fetching the server's screens. One test rebinds a
 * fragment with a locally edited screen, and the disclaimer is marked as read by calling View's
 * over-scroll handler through reflection.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DemoSession.enter;
import static testsupport.DemoSession.manage;
import static testsupport.DemoSession.next;
import static testsupport.DemoSession.shown;
import static testsupport.DemoSession.tap;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyCurrentElectionsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.DemoSession;

/** Issue 11: one-time transfers between cash and funds, each opened from the dashboard's "Manage investments". */
@RunWith(RobolectricTestRunner.class)
public class InvestmentsOneTimeTransferTest {

    @Before
    public void logIn() throws Exception {
        // Every test begins logged in; posted screens are read back through DemoSession.fetch.
        DemoSession.logInToSharedServer();
    }

    /**
     * Buy by current elections: more than the cash balance shows the threshold warning and goes nowhere; a valid
     * amount is summarised, posted, the disclaimer accepted; close on the success screen opens Home, its dismiss the dashboard.
     */
    @Test
    public void buyByCurrentElectionsReachesSuccess() throws Exception {
        Activity buy = manage("Invest cash by my elections");
        shown(buy, R.id.textview_investmentsonetimetransferbuycurrentelections_currentbalance);
        // 2500 is more than the dashboard's $2,000.00 cash, so the layout shows the threshold
        // message instead of moving on.
        enter(buy, R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount, "2500",
                R.id.button_investmentsonetimetransferbuycurrentelections_next);
        assertEquals("Keep at least $100.00 in cash.", String.valueOf(((TextInputLayout) buy.findViewById(
                R.id.textinputlayout_investmentsonetimetransferbuycurrentelections_buydollaramount)).getError()));
        // No activity was started, so the refused amount went nowhere.
        assertNull(shadowOf(buy).peekNextStartedActivity());

        // 500 leaves 2000 - 500 = 1500 in cash, above the $100.00 to keep, so the step goes on to
        // the summary.
        enter(buy, R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount, "500",
                R.id.button_investmentsonetimetransferbuycurrentelections_next);
        Activity summary = next(buy);
        assertEquals("$500.00", shown(summary,
                R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buydollaramount).getText().toString());
        summary.findViewById(R.id.button_investmentsonetimetransferbuycurrentelectionstransactionsummary_next).performClick();
        Activity disclaimer = next(summary);
        shown(disclaimer, R.id.textview_acceptdocument_title);
        // the title is the screen's own; the document itself arrives with the fetch
        DemoSession.idleUntil(() -> disclaimer.findViewById(R.id.textview_acceptdocument_loading).getVisibility() == View.GONE);
        // the user reads the disclaimer to its end: the web view is pulled past its bottom edge
        Method overScrolled = View.class.getDeclaredMethod("onOverScrolled", int.class, int.class, boolean.class, boolean.class);
        // onOverScrolled is protected on View, so it is made accessible before it is invoked.
        overScrolled.setAccessible(true);
        // The arguments are scrollX 0, scrollY 100, clampedX false and clampedY true; the vertical
        // clamp is what reports the bottom edge reached.
        overScrolled.invoke(disclaimer.findViewById(R.id.scrollingwebview_acceptdocument), 0, 100, false, true);
        // The checkbox is clicked only after the scroll, and submit then posts the acceptance.
        disclaimer.findViewById(R.id.checkbox_acceptdocument_accept).performClick();
        disclaimer.findViewById(R.id.button_acceptdocument_submit).performClick();
        Activity success = next(disclaimer);
        shown(success, R.id.button_investmentssuccess_dismiss);
        // the toolbar's close leads home as Back does
        shadowOf(success).clickMenuItem(android.R.id.home);
        // Starting Home passes through the main looper, so the test waits until an intent has been
        // recorded.
        DemoSession.idleUntil(() -> shadowOf(success).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the Home intent off the shadow's queue as it reads it.
        assertEquals(HomeActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        // The success activity is still on screen after the menu click, so its dismiss button can
        // be clicked next.
        success.findViewById(R.id.button_investmentssuccess_dismiss).performClick();
        Activity dashboard = next(success);
        assertEquals(InvestmentsDashboardActivity.class, dashboard.getClass());
        // The dashboard opened by dismiss shows the same investments balance as before.
        assertEquals("$12,450.00", shown(dashboard, R.id.textview_investmentsdashboard_investmentsbalance).getText().toString());
    }
    /** Buy by current elections with no threshold set: more than the cash is still refused. */
    @Test
    public void aBuyWithoutAThresholdTakesNoMoreThanTheCash() throws Exception {
        Activity buy = manage("Invest cash by my elections");
        shown(buy, R.id.textview_investmentsonetimetransferbuycurrentelections_currentbalance);
        // The screen is fetched, its threshold line is set to 0.00 in this local copy only, and
        // the copy is bound into the running fragment; the server's screen is not changed.
        Screen screen = DemoSession.fetch("/screens/investments-onetime-buy-elections");
        // In this screen the threshold amount is held as text in the first line's name.
        ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsThresholdAmount", screen).lines.get(0).name = "0.00";
        ((InvestmentsOneTimeTransferBuyCurrentElectionsFragment) ((FragmentActivity) buy).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InvestmentsOneTimeTransferBuyCurrentElectionsFragment).findFirst().get()).bindScreen(screen);
        // With the threshold at zero, 2500 still exceeds the $2,000.00 cash, so the fragment must
        // refuse it on the cash alone.
        enter(buy, R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount, "2500",
                R.id.button_investmentsonetimetransferbuycurrentelections_next);
        // No activity was started, so the amount was refused.
        assertNull(shadowOf(buy).peekNextStartedActivity());
    }

    /** Sell to current elections: over the investments is refused; a valid amount shows in both summary cards. */
    @Test
    public void sellToCurrentElectionsReachesDisclaimer() throws Exception {
        Activity sell = manage("Sell to cash by my elections");
        shown(sell, R.id.textview_investmentsonetimetransfersellcurrentelections_currentbalance);
        // 13000 is more than the $12,450.00 invested, so the amount is refused.
        enter(sell, R.id.textinputedittext_investmentsonetimetransfersellcurrentelections_selldollaramount, "13000",
                R.id.button_investmentsonetimetransfersellcurrentelections_next);
        assertEquals("The amount is more than your investments.", String.valueOf(((TextInputLayout) sell.findViewById(
                R.id.textinputlayout_investmentsonetimetransfersellcurrentelections_selldollaramount)).getError()));
        // 250.50 keeps its cents through to the summary.
        enter(sell, R.id.textinputedittext_investmentsonetimetransfersellcurrentelections_selldollaramount, "250.50",
                R.id.button_investmentsonetimetransfersellcurrentelections_next);
        Activity summary = next(sell);
        assertEquals("$250.50", shown(summary,
                R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_selldollaramount).getText().toString());
        // A sale goes to cash, so the summary's buy card shows the same amount as its sell card.
        assertEquals("$250.50", shown(summary,
                R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_buydollaramount).getText().toString());
        // a note with a character the server lists is refused
        ((TextView) summary.findViewById(R.id.textinputedittext_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes)).setText("a&b");
        // The error appears as soon as the text is set, with no button press, because & is one of
        // the characters the server lists.
        assertEquals("Notes can't contain < > & or %.", String.valueOf(((TextInputLayout) summary.findViewById(
                R.id.textinputlayout_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes)).getError()));
        ((TextView) summary.findViewById(R.id.textinputedittext_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes)).setText("ab");
        // Once the note holds none of the listed characters, Next opens the disclaimer.
        summary.findViewById(R.id.button_investmentsonetimetransfersellcurrentelectionstransactionsummary_next).performClick();
        shown(next(summary), R.id.textview_acceptdocument_title);
    }

    /** Custom buy: a fund's entry screen takes its amount, and the summary shows it from cash and in the fund's row. */
    @Test
    public void customBuyShowsFundOnSummary() throws Exception {
        Activity buy = manage("Invest cash in funds I choose");
        // Tapping the fund opens its dollar entry screen inside the same activity.
        tap(buy, "International Stock Fund");
        shown(buy, R.id.button_investmentsenterdollaramount_save);
        enter(buy, R.id.textinputedittext_investmentsenterdollaramount_dollaramount, "300",
                R.id.button_investmentsenterdollaramount_save);
        View next = buy.findViewById(R.id.button_investmentsonetimetransferbuycustom_next);
        // Next is enabled once one fund holds an amount.
        assertTrue(next.isEnabled());
        next.performClick();
        Activity summary = next(buy);
        // The amount taken from cash equals the single fund's 300.
        assertEquals("$300.00", shown(summary,
                R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_selldollaramount).getText().toString());
        // The fund's row on the summary is found by its text.
        tap(summary, "International Stock Fund");
        assertEquals(1, ((RecyclerView) summary.findViewById(
                R.id.recyclerview_investmentsonetimetransferbuycustomtransactionsummary_buy)).getAdapter().getItemCount());
    }

    /** Custom sell of two funds: the summary lists both amounts and their total goes to cash. */
    @Test
    public void customSellOfTwoFundsShowsBothAndTotal() throws Exception {
        Activity sell = manage("Sell to cash from funds I choose");
        // The test waits for the blocked item's button so the fund list has bound before rows are
        // tapped.
        shown(sell, R.id.button_investmentsonetimetransfersellcustomblockeditem_blocked);
        tap(sell, "US Stock Index Fund");
        shown(sell, R.id.button_investmentsenterdollaramount_save);
        enter(sell, R.id.textinputedittext_investmentsenterdollaramount_dollaramount, "1000",
                R.id.button_investmentsenterdollaramount_save);
        tap(sell, "International Stock Fund");
        enter(sell, R.id.textinputedittext_investmentsenterdollaramount_dollaramount, "250.25",
                R.id.button_investmentsenterdollaramount_save);
        sell.findViewById(R.id.button_investmentsonetimetransfersellcustom_next).performClick();
        Activity summary = next(sell);
        // 1000 + 250.25 = 1250.25, shown with a thousands separator.
        assertEquals("$1,250.25", shown(summary,
                R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_buydollaramount).getText().toString());
        // Each fund's amount is found on the summary by its formatted text.
        tap(summary, "$1,000.00");
        tap(summary, "$250.25");
    }

    /** A fund holding less than the minimum sells only whole: part of it is refused, all of it is taken. */
    @Test
    public void aFundUnderTheMinimumSellsOnlyWhole() throws Exception {
        Activity sell = manage("Sell to cash from funds I choose");
        // This fund holds less than the minimum, so a partial sale is refused.
        tap(sell, "Stable Value Fund");
        enter(sell, R.id.textinputedittext_investmentsenterdollaramount_dollaramount, "5",
                R.id.button_investmentsenterdollaramount_save);
        assertEquals("This fund's balance is under the minimum: sell all of it.", String.valueOf(((TextInputLayout) sell.findViewById(
                R.id.textinputlayout_investmentsenterdollaramount_dollaramount)).getError()));
        // 10 is accepted as a sale of the whole fund, which enables Next on the list.
        enter(sell, R.id.textinputedittext_investmentsenterdollaramount_dollaramount, "10",
                R.id.button_investmentsenterdollaramount_save);
        assertTrue(shown(sell, R.id.button_investmentsonetimetransfersellcustom_next).isEnabled());
    }

    /** Threshold change (buy and sell share the path): the current amount is refused, a new one is posted. */
    @Test
    public void thresholdChangeIsPosted() throws Exception {
        Activity change = manage("Change the auto-invest amount");
        int field = R.id.textinputedittext_investmentsonetimetransferbuyautoinvestchange_thresholddollaramount;
        int save = R.id.button_investmentsonetimetransferbuyautoinvestchange_next;
        // The field appears only after the change screen has loaded.
        DemoSession.idleUntil(() -> change.findViewById(field) != null);
        // 500 is the current amount, so it is refused and Save stays disabled.
        enter(change, field, "500", save);
        assertFalse(change.findViewById(save).isEnabled());
        // 750 differs from the current amount, so it is posted and the activity finishes.
        enter(change, field, "750", save);
        DemoSession.idleUntil(change::isFinishing);
        assertEquals("Your amount is changed.", ShadowToast.getTextOfLatestToast());
        // The change only finishes the activity and starts nothing new.
        assertNull(shadowOf(change).getNextStartedActivity());
        // The server's copy of the threshold screen now holds the new amount.
        assertEquals("750", ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmount",
                DemoSession.fetch("/screens/investments-onetime-buy-threshold")).input.textField.getValue());
    }

    /** Suspend: without a pick the suspension ends tomorrow, and that date is posted. */
    @Test
    public void suspendPostsEndDate() throws Exception {
        Activity suspend = manage("Suspend auto-sell");
        // Waiting for the end date to show means the default date is in place before Next is
        // clicked.
        shown(suspend, R.id.textview_investmentsautoinvestsuspend_enddate);
        // Next without a date pick posts the default end date.
        suspend.findViewById(R.id.button_investmentsautoinvestsuspend_next).performClick();
        DemoSession.idleUntil(suspend::isFinishing);
        assertNull(shadowOf(suspend).getNextStartedActivity());
        // Only that a date was posted is checked, not which date it is.
        assertNotNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellAutoInvestSuspendFormSuspendEndDate",
                DemoSession.fetch("/screens/investments-onetime-sell-suspend")).getListItemInputDatePicker().getSimpleDate());
    }
}
