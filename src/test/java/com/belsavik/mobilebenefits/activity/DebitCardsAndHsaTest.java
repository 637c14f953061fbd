/*
 * Drives the debit card and HSA transaction account screens in Robolectric against a stub server
 * that DemoSession.logIn returns before each test and that is stopped after it. Each test opens a
 * screen, waits with DemoSession.idleUntil for its asynchronous load, then clicks views and checks
 * visibility, texts, toasts, dialogs, activity results and the intents started. The debit card
 * flow goes from profile to list to details to the lost/stolen report and back to the list. The
 * openCard, rows and text helpers share the same waiting and view lookups.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.fragment.DebitCardDetailsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stub.StubServer;
import testsupport.DemoSession;

/** Debit cards from the profile's button, and HSA transaction accounts from Home's quick link. */
@RunWith(RobolectricTestRunner.class)
public class DebitCardsAndHsaTest {

    /**
     * One server per test, set in logIn and stopped in stopServer.
     */
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = DemoSession.logIn();
    }

    @After
    public void stopServer() {
        // JUnit runs @After whether the test passed or failed, so the server is stopped either
        // way.
        server.stop();
    }

    /** Profile's debit card button, the list, the reportable card's details, the report, and the list again. */
    @Test
    public void reportingACardLostShowsItsNewStatusInTheList() {
        Activity profile = DemoSession.startScreen(null, null, ScreenType.Profile);
        // Waits for the click listener as well as the button, because performClick on a button
        // with no listener yet does nothing and the next screen would never open.
        DemoSession.idleUntil(() -> profile.findViewById(R.id.button_profile_debitcard) != null
                && profile.findViewById(R.id.button_profile_debitcard).hasOnClickListeners());
        profile.findViewById(R.id.button_profile_debitcard).performClick();
        Activity list = DemoSession.openNext(profile);
        // rows waits until the list shows exactly two laid-out rows, so getChildAt(0) and
        // getChildAt(1) are not null here.
        ListView cards = rows(list);
        // Row 0 is the card that can be reported and row 1 is the closed one, as the details
        // checks below expect.
        assertEquals("x1234", text(cards.getChildAt(0), R.id.textview_debitcards_cardnumbervalue));
        assertEquals("x5678", text(cards.getChildAt(1), R.id.textview_debitcards_cardnumbervalue));

        // the closed card: no mail or effective date rows, nothing to report
        Activity closed = openCard(list, cards, 1);
        assertEquals(View.GONE, closed.findViewById(R.id.textview_debitcarddetails_maildatevalue).getVisibility());
        // The expiration date still shows on a closed card; only the mail row is hidden.
        assertEquals(View.VISIBLE, closed.findViewById(R.id.textview_debitcarddetails_expirationdatevalue).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.button_debitcarddetails_reportloststolen).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.textview_debitcarddetails_noactionsavailable).getVisibility());

        // Opens a second details screen from the same list, since list is still the activity that
        // starts each card's details.
        Activity active = openCard(list, cards, 0);
        // text takes a View, so the activity's decor view stands in as the root for the lookup.
        assertEquals("01/15/2026", text(active.getWindow().getDecorView(), R.id.textview_debitcarddetails_maildatevalue));
        active.findViewById(R.id.button_debitcarddetails_reportloststolen).performClick();
        Activity report = DemoSession.openNext(active);
        // Submit becomes visible only after the report screen has loaded its card, and a click
        // before that would be lost.
        DemoSession.idleUntil(() -> report.findViewById(R.id.button_debitcardloststolen_submit).getVisibility() == View.VISIBLE);
        report.findViewById(R.id.button_debitcardloststolen_submit).performClick();
        // The submit click only raises a confirmation dialog, and its positive button sends the
        // report.
        DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The report screen finishes on success, and it must have set RESULT_OK before that.
        DemoSession.idleUntil(report::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        assertEquals("Your card x1234 is reported lost or stolen. A new card is on its way.", ShadowToast.getTextOfLatestToast());

        // back on the list, which loads its cards again
        shadowOf(list).receiveResult(active.getIntent(), Activity.RESULT_CANCELED, null);
        // Calls rows again so the lookup reads the rows rebuilt by the reload, and waits until row
        // 0's status changes.
        DemoSession.idleUntil(() -> "Lost/Stolen".equals(text(rows(list).getChildAt(0), R.id.textview_debitcards_statusvalue)));
    }

    /** A card the server doesn't know: its details and its lost/stolen details say so and show the server's message. */
    @Test
    public void aFailedDetailsLoadShowsTheErrorDialog() {
        // Runs the same failure check on both screens that load a card, each through a new host.
        for (ScreenType type : new ScreenType[] {ScreenType.DebitCardDetails, ScreenType.DebitCardLostStolen}) {
            HashMap<String, String> card = new HashMap<>();
            // The stub server does not know this id, so the load fails.
            card.put("debit_card_id", "card-9999");
            // A fresh host on each pass, so openNext picks up only the screen started on this
            // pass.
            DemoSession.Host host = Robolectric.buildActivity(DemoSession.Host.class).setup().get();
            host.startScreenWithParams(null, "Card", type, card, BaseActivity.NavigationLevel.Other);
            Activity details = DemoSession.openNext(host);
            // Waits for a showing dialog, not just a created one.
            DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("There is no such debit card.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
            // Without this dismiss, on the second pass the first dialog would still be showing and
            // the wait above would pass at once.
            ShadowDialog.getLatestDialog().dismiss();
            // After the error, the action button of whichever screen was opened stays hidden.
            assertEquals(View.GONE, details.findViewById(type == ScreenType.DebitCardDetails
                    ? R.id.button_debitcarddetails_reportloststolen : R.id.button_debitcardloststolen_submit).getVisibility());
        }
    }

    /** A card's details and error that arrive after the screen is left: the detached screen shows no dialog and does not crash. */
    @Test
    public void detailsArrivingAfterTheScreenIsLeftAreDropped() {
        HashMap<String, String> card = new HashMap<>();
        card.put("debit_card_id", "card-1001");
        DemoSession.Host host = Robolectric.buildActivity(DemoSession.Host.class).setup().get();
        host.startScreenWithParams(null, "Card", ScreenType.DebitCardDetails, card, BaseActivity.NavigationLevel.Other);
        // Builds the details activity through a controller from the intent the host started, so
        // the test can run its lifecycle to the end.
        ActivityController<DebitCardDetailsActivity> details = Robolectric.buildActivity(DebitCardDetailsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // Keeps the details fragment so it can be called after its activity is gone.
        DebitCardDetailsFragment fragment = (DebitCardDetailsFragment) details.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DebitCardDetailsFragment).findFirst().get();
        // Destroys the screen before any result is delivered by hand.
        details.pause().stop().destroy();
        WebServiceResult<DebitCardDto> late = new WebServiceResult<>();
        late.data = new DebitCardDto();
        late.data.cardNumber = "4000123412341234";
        // Delivers the result marked as an error to the detached fragment; the test passes as long
        // as this call throws nothing.
        fragment.onCallback(late.markError());
    }

    /** A report the server refuses (the closed card): its message shows and the screen stays, not reported. */
    @Test
    public void aRefusedReportShowsTheServersMessageAndTheScreenStays() {
        HashMap<String, String> card = new HashMap<>();
        // The closed card, which the stub refuses to report.
        card.put("debit_card_id", "card-1002");
        DemoSession.Host host = Robolectric.buildActivity(DemoSession.Host.class).setup().get();
        host.startScreenWithParams(null, "Card", ScreenType.DebitCardLostStolen, card, BaseActivity.NavigationLevel.Other);
        Activity report = DemoSession.openNext(host);
        DemoSession.idleUntil(() -> report.findViewById(R.id.button_debitcardloststolen_submit).getVisibility() == View.VISIBLE);
        report.findViewById(R.id.button_debitcardloststolen_submit).performClick();
        DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits for either a new dialog that replaces the confirmation or the screen finishing, so
        // a wrongly accepted report fails the checks below instead of hanging.
        DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != confirm || report.isFinishing());
        assertEquals("This card can't be reported lost or stolen.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // A refused report leaves the screen open.
        assertFalse(report.isFinishing());
    }

    /** Home's HSA quick link: Next waits for an account to move the money to, then opens the form for both accounts. */
    @Test
    public void hsaNextStaysDisabledUntilBothAccountsArePicked() {
        Activity accounts = DemoSession.startScreen(null, "", ScreenType.HsaTransactionAccounts);
        View next = accounts.findViewById(R.id.button_hsatransactionaccounts_next);
        // The tab host becomes visible only once the accounts have loaded.
        DemoSession.idleUntil(() -> accounts.findViewById(R.id.tabhost_hsatransactionaccounts).getVisibility() == View.VISIBLE);
        assertEquals("Health Savings Account x2468", text(accounts.getWindow().getDecorView(), R.id.textview_hsatransactionaccounts_distributionfromaccount));
        // Next stays off while no account to move the money to is picked.
        assertFalse(next.isEnabled());

        Spinner to = accounts.findViewById(R.id.spinner_hsatransactionaccounts_distributiontoaccount);
        // Picking position 2 shows an error message and keeps Next off.
        to.setSelection(2);
        DemoSession.idleUntil(() -> accounts.findViewById(R.id.textview_hsatransactionaccounts_errormessage).getVisibility() == View.VISIBLE);
        assertFalse(next.isEnabled());
        // Position 1 is an account that Next accepts.
        to.setSelection(1);
        DemoSession.idleUntil(next::isEnabled);

        next.performClick();
        // getNextStartedActivity only returns the form's intent; it does not open the screen.
        Intent form = shadowOf(accounts).getNextStartedActivity();
        // The URI is passed as the assertion message so that a failure shows it; it must name both
        // the HSA and the picked bank account.
        assertTrue(form.getData().toString(), form.getData().toString().contains("hsa-2468"));
        assertTrue(form.getData().toString(), form.getData().toString().contains("bank-6789"));
    }

    /** The contribution tab: money comes from the picked bank account into the HSA, in that order in the form's URI. */
    @Test
    public void aContributionGoesFromThePickedAccountToTheHsa() {
        Activity accounts = DemoSession.startScreen(null, "", ScreenType.HsaTransactionAccounts);
        DemoSession.idleUntil(() -> accounts.findViewById(R.id.tabhost_hsatransactionaccounts).getVisibility() == View.VISIBLE);
        ((TabHost) accounts.findViewById(R.id.tabhost_hsatransactionaccounts)).setCurrentTab(1);
        View next = accounts.findViewById(R.id.button_hsatransactionaccounts_next);
        // Next is off again on this tab until its own spinner has a pick.
        assertFalse(next.isEnabled());
        ((Spinner) accounts.findViewById(R.id.spinner_hsatransactionaccounts_contributionfromaccount)).setSelection(1);
        DemoSession.idleUntil(next::isEnabled);
        next.performClick();
        Uri form = shadowOf(accounts).getNextStartedActivity().getData();
        // The picked bank account is the source and the HSA the target, the reverse of a
        // distribution.
        assertEquals("bank-6789", form.getQueryParameter("fromAccountId"));
        assertEquals("hsa-2468", form.getQueryParameter("toAccountId"));
    }

    /**
     * Clicks a row as a user would, then returns the details activity once its card has loaded.
     */
    private static Activity openCard(Activity list, ListView cards, int position) {
        // Passes the position as both the position and the row id.
        cards.performItemClick(cards.getChildAt(position), position, position);
        Activity details = DemoSession.openNext(list);
        // The selected card number is filled in only after the details load, so an empty text
        // means the screen is not ready yet.
        DemoSession.idleUntil(() -> details.findViewById(R.id.textview_debitcarddetails_noactionsavailable) != null
                && !text(details.getWindow().getDecorView(), R.id.textview_debitcarddetails_selectedcardnumber).isEmpty());
        return details;
    }

    /**
     * Returns the debit card list once it is visible and has laid out its two rows.
     */
    private static ListView rows(Activity list) {
        DemoSession.idleUntil(() -> {
            ListView view = list.findViewById(R.id.listview_debitcards);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                // The list is not laid out on its own in this test, so it is measured and laid out
                // here; otherwise getChildCount stays 0.
                view.measure(0, 0);
                // A height of 4000 leaves room for both rows to be built as children.
                view.layout(0, 0, 1000, 4000);
                // Keeps waiting until exactly two rows exist, matching the two stub cards.
                return view.getChildCount() == 2;
            }
            return false;
        });
        // Looks the list up again, since the view checked inside the wait is local to the lambda.
        return list.findViewById(R.id.listview_debitcards);
    }

    /**
     * Reads a TextView's text under any root view; a missing id gives a NullPointerException and a
     * view that is not a TextView gives a ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
