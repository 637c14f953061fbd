/*
 * Runs ScreenActivity screens against the stub server as a logged-in demo user and checks what
 * they show, where they lead and what they post. Each test opens a screen by URI and waits through
 * shown until it has a list or an error dialog. It then reads, clicks, types or submits through
 * helpers that work on the list adapter's rows, which are keyed by each ListItem's content.
 * Screens that a screen starts are found through Robolectric's record of started intents and
 * opened with openNext.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.dialogs.ErrorDialogFragment;
import app.intents.IntentFactory;
import stub.StubServer;
import testsupport.DemoSession;

/** Issue 5: ScreenActivity shows, navigates, submits and deletes against the stub server, as a logged-in demo user. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {
    private StubServer server;
    private Context context;

    @Before
    public void logIn() throws Exception {
        // Here DemoSession starts the server itself and returns it, so stopServer has an instance
        // to stop.
        server = DemoSession.logIn();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) {
        // A short alias for DemoSession.idleUntil, used for every wait on a server reply or a
        // started screen.
        DemoSession.idleUntil(done);
    }

    /** Waits until the screen shows its list or a dialog. */
    private static ScreenActivity shown(ScreenActivity activity) {
        // && binds tighter than ||, so this waits for either a list that has its adapter or a
        // dialog fragment; a screen that fails to load shows only the dialog and still returns.
        waitFor(() -> list(activity) != null && list(activity).getAdapter() != null || dialog(activity) != null);
        return activity;
    }

    /** Opens a screen as a signed-in screen's BaseActivity.startScreen does. */
    private static ScreenActivity open(String uri, ScreenType type) {
        // The cast holds while startScreen routes the type to ScreenActivity or a subclass, such
        // as ExpenseOptionsActivity for ExpenseForm.
        return shown((ScreenActivity) DemoSession.startScreen(Uri.parse(uri), null, type));
    }

    private static ScreenActivity open(String uri) {
        return open(uri, ScreenType.Generic);
    }

    /** Opens the screen the given one started. */
    private static ScreenActivity openNext(ScreenActivity from) {
        // Peeking leaves the intent queued, so DemoSession.openNext can still take it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shown(DemoSession.openNext(from));
    }

    /** The screen's list, in the activity or in the fragment it hosts. */
    private static ListView list(ScreenActivity activity) {
        ListView list = activity.findViewById(R.id.listview_screen);
        // A plain screen has listview_screen, and the fragment-hosted form has
        // listview_expenseoptions instead, so both ids are tried.
        return list != null ? list : activity.findViewById(R.id.listview_expenseoptions);
    }

    private static DialogFragment dialog(ScreenActivity activity) {
        // Error dialogs, confirmations and pickers are all found by the shared tag "Dialog"; the
        // cast expects whatever holds that tag to be a DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    /** The text of every row the list draws, one row a line. */
    private static String rows(ScreenActivity activity) {
        ListView list = list(activity);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position, so rows off
            // screen are read too and nothing depends on the ListView's own layout.
            appendText(list.getAdapter().getView(i, null, list), text);
            // Each row ends in a newline after its last space, so a row such as "City Pharmacy
            // $42.50 Paid on 3 March " keeps its parts joined by single spaces for contains
            // checks.
            text.append('\n');
        }
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        // A hidden or gone view is skipped along with all its children, so only visible text is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so typed values show up here too, which the recreation test
        // relies on.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof com.google.android.material.textfield.TextInputLayout
                && ((com.google.android.material.textfield.TextInputLayout) view).getError() != null) {
            // TextInputLayout is not a TextView, so its error is added explicitly; this is how
            // "Please enter a description" and a refused date's reason reach rows.
            text.append(((com.google.android.material.textfield.TextInputLayout) view).getError()).append(' ');
        }
        // Children are walked depth first in index order, so the text follows the row's view
        // order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            appendText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static int rowOf(ScreenActivity activity, String content) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows are matched by the item's content key, such as Expense1 or ClaimDescription,
            // not by the text they display.
            if (item instanceof ListItem && content.equals(((ListItem) item).content)) {
                return i;
            }
        }
        // -1 when no row carries the content.
        return -1;
    }

    private static void click(ScreenActivity activity, String content) {
        // A null view and id 0 are passed because only the position matters to the click. Idling
        // afterwards runs whatever the click queued, such as a dialog or a started screen.
        list(activity).performItemClick(null, rowOf(activity, content), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the text field of the item's row. */
    private static void type(ScreenActivity activity, String content, String text) {
        ListView list = list(activity);
        // The row is built fresh by the adapter rather than taken from the ListView, so the typed
        // text reaches the form only through what the adapter wires into the row's field.
        View row = list.getAdapter().getView(rowOf(activity, content), null, list);
        ((android.widget.EditText) row.findViewById(R.id.edittext_screenlist)).setText(text);
    }

    /** Taps the screen's Submit button (an action row). */
    private static void submit(ScreenActivity activity) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Every row that has an action listener is fired, not just the first, and each is
            // given the list as the clicked view.
            if (item instanceof ListItem && ((ListItem) item).actionListener != null) {
                ((ListItem) item).actionListener.onClick(list);
            }
        }
        // Draining the looper runs validation and starts the post; the server's reply may come
        // later, and the tests wait for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(ScreenActivity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Peeked rather than taken, so a later openNext or getNextStartedActivity still finds the
        // same intent.
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void aScreensListsShowTheirRows() {
        ScreenActivity activity = open("/screens/claims");
        assertEquals("Claims", activity.getSupportActionBar().getTitle());
        String rows = rows(activity);
        assertTrue(rows, rows.contains("Recent claims"));
        assertTrue(rows, rows.contains("City Pharmacy $42.50 Paid on 3 March"));
        assertTrue(rows, rows.contains("Eye Care Clinic $180.00 In review"));
        assertTrue(rows, rows.contains("Email the claims team claims@example.com"));
    }

    @Test
    public void anItemOpensItsLinkedScreen() {
        ScreenActivity claims = open("/screens/claims");
        // "Claim" is the content key of the row that links to claim 1001.
        click(claims, "Claim");
        Intent next = nextStarted(claims);
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        // The linked screen's URI travels as the intent's data.
        assertEquals("/screens/claim-1001", next.getData().toString());
        ScreenActivity claim = openNext(claims);
        assertEquals("Claim 1001", claim.getSupportActionBar().getTitle());
        assertTrue(rows(claim).contains("Status Paid on 3 March"));
    }

    /** A text field is labelled with its item's line name and hinted with its hint; its title names it in the error. */
    @Test
    public void anEmptyRequiredFieldShowsItsErrorAndPostsNothing() {
        ScreenActivity form = open("/screens/claim-form");
        ListView list = list(form);
        com.google.android.material.textfield.TextInputLayout field = list.getAdapter().getView(rowOf(form, "ClaimDescription"), null, list)
                .findViewById(R.id.textinputlayout_screenlist);
        // getHint is the field's floating label; the placeholder is the text shown inside the
        // empty field.
        assertEquals("What was it for?", field.getHint().toString());
        assertEquals("Prescription", field.getPlaceholderText().toString());
        submit(form);
        assertTrue(rows(form).contains("Please enter a description"));
        assertNotNull(list(form));
        assertTrue(dialog(form) instanceof ErrorDialogFragment);
        // getNextStartedActivity takes the next recorded start, so null shows that the failed
        // submit led nowhere.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aValidFormPostsAndTheNextScreenShows() {
        ScreenActivity form = open("/screens/claim-form");
        type(form, "ClaimDescription", "Prescription");
        submit(form);
        Intent next = nextStarted(form);
        assertEquals("Your claim is filed.", ShadowToast.getTextOfLatestToast());
        assertEquals("/screens/claim-filed", next.getData().toString());
        assertTrue(rows(openNext(form)).contains("We have your claim"));
        assertTrue(rows(open("/screens/claim-form")).contains("Prescription"));
    }

    /** A cancelled confirmation keeps the row; a confirmed one posts the removal. */
    @Test
    public void aConfirmedDeleteRowPostsAndItsItemIsGoneOnReload() {
        ScreenActivity expenses = open("/screens/expenses");
        // Tapping the row asks for confirmation in an AlertDialog held by the "Dialog" fragment.
        click(expenses, "Expense1");
        ((AlertDialog) dialog(expenses).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drained so the dismissal finishes before the row is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowOf(expenses, "Expense1") >= 0);
        assertNull(shadowOf(expenses).getNextStartedActivity());
        click(expenses, "Expense1");
        ((AlertDialog) dialog(expenses).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the screen the removal leads to, and leaves its intent queued for openNext
        // below.
        nextStarted(expenses);
        assertEquals("Dental cleaning is removed.", ShadowToast.getTextOfLatestToast());
        // The reloaded list must lack the removed item and still show the other expense.
        String rows = rows(openNext(expenses));
        assertFalse(rows, rows.contains("Dental cleaning"));
        assertTrue(rows, rows.contains("Contact lenses"));
    }

    @Test
    public void aLinkedFileDownloadsAndOpensInThePdfViewer() throws Exception {
        ScreenActivity claims = open("/screens/claims");
        click(claims, "ClaimsGuide");
        Intent viewer = nextStarted(claims);
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        // FilePath names the downloaded copy on disk, so reading it shows the download finished
        // before the viewer started.
        byte[] file = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(viewer.getStringExtra("FilePath")));
        // A PDF file begins with the four bytes %PDF, which tells the downloaded file apart from
        // an error body.
        assertEquals("%PDF", new String(file, 0, 4, "US-ASCII"));
    }

    /** A screen that fails to load shows the service's message; a date the service refuses shows its reason on the field. */
    @Test
    public void theServicesRefusalsAreShown() {
        ScreenActivity missing = open("/screens/nope");
        // An unknown screen name gives no list, only the error dialog that shown waits for.
        assertEquals("There is no screen nope.", messageOf(dialog(missing)));

        ScreenActivity form = open("/screens/claim-form");
        type(form, "ClaimDescription", "Prescription");
        click(form, "ClaimServiceDate");
        // Tapping the date row opens a DatePickerDialog inside the same "Dialog" fragment.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog(form).getDialog();
        // January 1 of next year is always after the run date; for a run in year Y, the chosen
        // date is 1/1/(Y+1).
        int nextYear = java.time.LocalDate.now().getYear() + 1;
        // DatePicker months count from 0, so 0 is January.
        picker.updateDate(nextYear, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(form);
        // The refusal comes back from the server after the post, so the test waits for the error
        // dialog.
        waitFor(() -> dialog(form) instanceof ErrorDialogFragment);
        // The field's row shows its label, the chosen date and then the server's reason as its
        // error.
        assertTrue(rows(form), rows(form).contains("Date of service 1/1/" + nextYear + " The date can't be later than today."));
        assertEquals("The date can't be later than today.", messageOf(dialog(form)));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private static String messageOf(DialogFragment dialog) {
        // Idled first so a dialog still being set up has its message view.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** ScreenBaseFragment's path: a form that startScreen routes to its fragment host shows, posts and leads on. */
    @Test
    public void aFragmentHostedFormPostsAndTheNextScreenShows() {
        // With ScreenType.ExpenseForm, startScreen builds an ExpenseOptionsActivity whose list
        // lives in a hosted fragment.
        ScreenActivity form = open("/screens/expense-options", ScreenType.ExpenseForm);
        assertTrue(form instanceof ExpenseOptionsActivity);
        assertTrue(rows(form), rows(form).contains("Amount $42.10"));
        submit(form);
        Intent next = nextStarted(form);
        assertEquals("Your choice for this expense is saved.", ShadowToast.getTextOfLatestToast());
        // This form's success leads to HomeActivity rather than to another screen.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Posts that end a flow: an HSA transaction leads Home; saved notification preferences close with the message. */
    @Test
    public void anHsaTransactionLeadsHomeAndSavedPreferencesCloseWithTheMessage() {
        ScreenActivity hsa = open("/screens/hsa-transaction");
        type(hsa, "HsaTransactionAmount", "315.40");
        submit(hsa);
        nextStarted(hsa);
        // nextStarted only peeked, so this call takes that same intent.
        assertEquals(HomeActivity.class.getName(), shadowOf(hsa).getNextStartedActivity().getComponent().getClassName());
        ScreenActivity preferences = open("/screens/notification-preferences", ScreenType.NotificationPreferences);
        submit(preferences);
        // Saving preferences finishes the screen instead of starting another one; isFinishing is
        // polled because the reply arrives later.
        waitFor(preferences::isFinishing);
        assertEquals("Your notification preferences are saved.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(preferences).getNextStartedActivity());
    }

    /** A form screen is kept in saved state: recreated, it shows what was typed without loading again. */
    @Test
    public void aFormKeepsWhatWasTypedWhenRecreated() {
        // Built through a controller rather than open, so that this same activity can be
        // recreated.
        Intent intent = IntentFactory.createScreenIntent(context, Uri.parse("/screens/claim-form"), null, ScreenActivity.class, null, 0, null);
        org.robolectric.android.controller.ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, intent).setup();
        waitFor(() -> list(controller.get()) != null);
        type(controller.get(), "ClaimDescription", "Glasses");
        // recreate saves the instance state and builds a new activity from it. Rows are read at
        // once with no wait, so the typed text must come from saved state, not from a new load.
        controller.recreate();
        assertTrue(rows(controller.get()), rows(controller.get()).contains("Glasses"));
    }
}
