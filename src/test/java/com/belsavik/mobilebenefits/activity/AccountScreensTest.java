/*
 * Drives the account screens end to end against a stub server. Each test logs in through
 * DemoSession and gets its own server, which is stopped afterwards. Before opening a screen, some
 * tests strip items from the server's data with DemoSession.post("/remove/..."). Screens are then
 * opened with startScreen, and the tests wait on idleUntil before reading views. Navigation is
 * followed with openNext, which returns the activity started from the given one. The screens
 * covered are the profile and its documents-to-PDF path, bank accounts, the PDF viewer's error,
 * the chart, claims requiring receipts, and accepting a document, which is gated by a checkbox and
 * by scrolling to the bottom.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.fragment.ChartFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.view.ScrollingWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import app.intents.AdvancedOptionsPrefs;
import app.intents.ContentUtil;
import app.intents.IntentFactory;
import stub.StubServer;
import testsupport.DemoSession;

/** The profile, claims requiring receipts, the accept-document screen and the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * An instance field, because each test starts its own server in logIn and stops it in
     * stopServer.
     */
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = DemoSession.logIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Settings without contact us, debit cards and notification preferences: the profile shows the user and
     * only the other buttons; its documents button opens the documents, whose PDF opens a page per row.
     */
    @Test
    public void profileShowsOnlyTheButtonsTheSettingsOfferAndItsDocumentsOpenAPdf() {
        // These removals take the Help, DebitCard and NotificationPreferences items off home, and
        // with them the profile's contact us, debit card and notification preferences buttons.
        DemoSession.post("/remove/home/Help");
        DemoSession.post("/remove/home/DebitCard");
        DemoSession.post("/remove/home/NotificationPreferences");
        Activity profile = DemoSession.startScreen(null, null, ScreenType.Profile);
        // The logout button becomes visible once the profile has bound its data, so the button
        // checks below see their final state.
        DemoSession.idleUntil(() -> profile.findViewById(R.id.button_profile_logout) != null
                && profile.findViewById(R.id.button_profile_logout).getVisibility() == View.VISIBLE);
        assertEquals("Dana Demo", ((TextView) profile.findViewById(R.id.textview_profile_consumerfullname)).getText().toString());
        for (int id : new int[] {R.id.button_profile_bankaccounts, R.id.button_profile_documents}) {
            assertEquals(View.VISIBLE, profile.findViewById(id).getVisibility());
        }
        // Each of these must be GONE: three because of the removals above, plus change
        // user/password and fingerprint login.
        for (int id : new int[] {R.id.button_profile_contactus, R.id.button_profile_debitcard, R.id.button_profile_changeuserpass,
                R.id.button_profile_notificationpreferences, R.id.button_profile_switchfingerprintlogin}) {
            assertEquals(View.GONE, profile.findViewById(id).getVisibility());
        }

        profile.findViewById(R.id.button_profile_documents).performClick();
        // The documents button opens a screen on the documents URI.
        Activity documents = DemoSession.openNext(profile);
        assertEquals("/screens/documents", documents.getIntent().getData().toString());
        DemoSession.idleUntil(() -> documents.findViewById(R.id.listview_screen) != null);
        ListView list = documents.findViewById(R.id.listview_screen);
        // The last row is the one whose tap opens the PDF.
        int row = list.getCount() - 1;
        // performItemClick needs a row view. getView with a null convertView builds one, and the
        // row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The PDF is opened asynchronously, so the test waits until the documents screen has
        // started an activity.
        DemoSession.idleUntil(() -> shadowOf(documents).peekNextStartedActivity() != null);
        Activity pdf = DemoSession.openNext(documents);
        RecyclerView pages = pdf.findViewById(R.id.pinchrecyclerview_pdf);
        // One adapter item per PDF page, and the stub document has two pages.
        assertEquals(2, pages.getAdapter().getItemCount());
        // The last dialog shown during the load must already be dismissed once the pages are
        // present.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The profile's bank accounts: the "BankAccounts" list as rows, its "BankAccountsActions" item only as the
     * button (no row), and the button opens the item's screen as a row's tap does.
     */
    @Test
    public void bankAccountsListTheAccountsAndTheirActionButtonOpensItsScreen() {
        Activity profile = DemoSession.startScreen(null, null, ScreenType.Profile);
        // The click listener is attached only after the settings load, so clicking earlier would
        // do nothing.
        DemoSession.idleUntil(() -> profile.findViewById(R.id.button_profile_bankaccounts) != null
                && profile.findViewById(R.id.button_profile_bankaccounts).hasOnClickListeners());
        profile.findViewById(R.id.button_profile_bankaccounts).performClick();
        Activity bankAccounts = DemoSession.openNext(profile);
        TextView action = DemoSession.shown(bankAccounts, R.id.button_resourcedetail_action);
        // The "BankAccountsActions" item becomes this button's text instead of a list row.
        assertEquals("Link another account", action.getText().toString());
        ListView list = bankAccounts.findViewById(R.id.listview_resourcedetail);
        // A single row, "Checking", shows that the action item was left out of the list.
        assertEquals(1, list.getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textview_screenlist_linename);
        assertEquals("Checking", row.getText().toString());

        action.performClick();
        // The action button opens the action item's own screen URI.
        Activity link = DemoSession.openNext(bankAccounts);
        assertEquals("/screens/bank-account-add", link.getIntent().getData().toString());
    }

    /** A file that is no PDF: the error dialog, whose OK closes the viewer. */
    @Test
    public void theViewerShowsTheErrorDialogForABrokenFile() throws Exception {
        // The file has a .pdf name but text content, so the viewer cannot render it.
        File broken = File.createTempFile("broken", ".pdf");
        Files.writeString(broken.toPath(), "not a PDF");
        Activity pdf = Robolectric.buildActivity(PdfActivity.class,
                IntentFactory.createPdfIntent(RuntimeEnvironment.getApplication(), broken.getPath(), "Broken")).setup().get();
        // The error dialog is already up once setup() has run the lifecycle, so no idling is
        // needed before reading it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(pdf.getString(R.string.all_cannotopenfileerrormessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button finishes the viewer.
        DemoSession.idleUntil(pdf::isFinishing);
    }

    /** Home's spending chart opens in its screen; without a service its error shows, and OK closes the screen. */
    @Test
    public void theChartOpensAndWithoutAServiceItsErrorClosesTheScreen() {
        Activity chart = DemoSession.startScreen(Uri.parse("/screens/chart-spending"), "Spending", ScreenType.Chart);
        // The chart screen is ready once its container holds a ChartFragment.
        DemoSession.idleUntil(() -> ((FragmentActivity) chart).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChartFragment);

        // An empty service URL means the second chart screen's request fails, so its error dialog
        // shows.
        AdvancedOptionsPrefs.getInstance(chart).setServiceUrl("");
        Activity offline = DemoSession.startScreen(Uri.parse("/screens/chart-spending"), "Spending", ScreenType.Chart);
        DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        DemoSession.idleUntil(offline::isFinishing);
    }

    /** Claims requiring receipts opened from an item of that content: with its claims taken off, the "none" row. */
    @Test
    public void claimsRequiringReceiptsShowsTheNoneRowForAnEmptyList() {
        // The receipt claims are removed from the server, so the list arrives empty.
        DemoSession.post("/remove/claims-requiring-receipts/ClaimRequiringReceipt");
        // The form is derived from the item content "ClaimsRequiringReceipts", as when the screen
        // is opened from an item of that content.
        Activity claims = DemoSession.startScreen(Uri.parse("/screens/claims-requiring-receipts"), "Claims",
                ContentUtil.getForm("ClaimsRequiringReceipts"));
        DemoSession.idleUntil(() -> claims.findViewById(R.id.listview_claimsrequiringreceipts) != null);
        ListView list = claims.findViewById(R.id.listview_claimsrequiringreceipts);
        // An empty list still yields one row: the "none" row.
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_screenlist_linename);
        assertEquals(claims.getString(R.string.claimsrequiringreceipts_none), row.getText().toString());
    }

    /** The agreement: submitting before the box is checked only says why; checked, it posts and shows the answer. */
    @Test
    public void acceptDocumentSubmitsOnlyOnceTheBoxIsChecked() {
        Activity agreement = DemoSession.startScreen(Uri.parse("/screens/UserAgreement"), "Terms of use", ScreenType.Agreement);
        View submit = agreement.findViewById(R.id.button_acceptdocument_submit);
        DemoSession.idleUntil(() -> submit.getVisibility() == View.VISIBLE);
        submit.performClick();
        // Without the checkbox, submitting only shows the reminder toast.
        assertEquals(agreement.getString(R.string.acceptdocument_reminderviewentireagreement), ShadowToast.getTextOfLatestToast());
        // No dialog means nothing was posted.
        assertNull(ShadowDialog.getLatestDialog());

        ((CheckBox) agreement.findViewById(R.id.checkbox_acceptdocument_accept)).setChecked(true);
        // With the box checked, the submission is posted and the server's answer is shown in a
        // dialog.
        agreement.findViewById(R.id.button_acceptdocument_submit).performClick();
        DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Thank you. Your acceptance of the terms of use is recorded.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A document longer than its view counts as read only after an over-scroll at its bottom, not at its top. */
    @Test
    public void aLongDocumentMustBeReadToTheBottom() {
        Activity agreement = DemoSession.startScreen(Uri.parse("/screens/UserAgreement"), "Terms of use", ScreenType.Agreement);
        View submit = agreement.findViewById(R.id.button_acceptdocument_submit);
        DemoSession.idleUntil(() -> submit.getVisibility() == View.VISIBLE);
        // The listeners are reached by reflection. Passing 2000 and 800 marks the document as
        // longer than its view, so reading to the bottom becomes required.
        ScrollingWebView document = agreement.findViewById(R.id.scrollingwebview_acceptdocument);
        ((ScrollingWebView.ContentScrollableListener) ReflectionHelpers.getField(document, "contentScrollableListener"))
                .onDrawIsContentScrollable(2000, 800);
        ((CheckBox) agreement.findViewById(R.id.checkbox_acceptdocument_accept)).setChecked(true);
        ScrollingWebView.OverScrollListener overScroll = ReflectionHelpers.getField(document, "overScrollListener");
        // An over-scroll at scroll offset 0 is at the top, so the document does not yet count as
        // read.
        overScroll.onOverScrolled(0, 0, false, true);
        submit.performClick();
        assertEquals(agreement.getString(R.string.acceptdocument_reminderviewentireagreement), ShadowToast.getTextOfLatestToast());

        // 1200 is 2000 minus 800, the offset where the view's bottom meets the document's end;
        // this over-scroll marks the document as read.
        overScroll.onOverScrolled(0, 1200, false, true);
        submit.performClick();
        DemoSession.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Thank you."));
    }
}
