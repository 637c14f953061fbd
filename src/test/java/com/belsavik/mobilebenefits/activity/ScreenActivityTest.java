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

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.dialogs.ErrorDialogFragment;
import app.intents.AdvancedOptionsPrefs;
import app.intents.IntentFactory;
import app.intents.TokenManager;
import stub.StubServer;

/** Issue 5: ScreenActivity shows, navigates, submits and deletes against the stub server, as a logged-in demo user. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {
    private static StubServer server;
    private Context context;

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** The demo user's login as LoginActivity runs it: session token, then access token (server started in the sandbox). */
    @Before
    public void logIn() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        TokenManager tokens = TokenManager.getInstance();
        tokens.clearTokens();
        tokens.saveCredentials("demo", "benefits1");
        AtomicReference<WebServiceResult<ConsumerLoginResult>> login = new AtomicReference<>();
        WebServiceClient.getAuthorized("/login/credentials", ConsumerLoginResult.class, true, login::set, null,
                tokens.getAuthHeader(context, "/login/credentials"));
        waitFor(() -> login.get() != null);
        tokens.saveIdpToken(login.get().loginResult.idpToken);
        AtomicReference<WebServiceResult<AccessTokenResult>> access = new AtomicReference<>();
        WebServiceClient.getAuthorized("/login/accesstoken", AccessTokenResult.class, true, access::set, null,
                tokens.getAuthHeader(context, "/login/accesstoken"));
        waitFor(() -> access.get() != null);
        tokens.saveAccessToken(context, access.get().data.getToken());
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts ScreenActivity with the intent BaseActivity.startScreen builds, and waits for its list or a dialog. */
    @SuppressWarnings("unchecked")
    private ScreenActivity open(Intent intent) throws ReflectiveOperationException {
        Class<? extends ScreenActivity> type = (Class<? extends ScreenActivity>) Class.forName(intent.getComponent().getClassName());
        ScreenActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> list(activity) != null && list(activity).getAdapter() != null || dialog(activity) != null);
        return activity;
    }

    private ScreenActivity open(String uri) throws ReflectiveOperationException {
        return open(IntentFactory.createScreenIntent(context, Uri.parse(uri), null, ScreenActivity.class, null, 0, null));
    }

    /** The screen's list, in the activity or in the fragment it hosts. */
    private static ListView list(ScreenActivity activity) {
        ListView list = activity.findViewById(R.id.listview_screen);
        return list != null ? list : activity.findViewById(R.id.listview_expenseoptions);
    }

    private static DialogFragment dialog(ScreenActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    /** The text of every row the list draws, one row a line. */
    private static String rows(ScreenActivity activity) {
        ListView list = list(activity);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            appendText(list.getAdapter().getView(i, null, list), text);
            text.append('\n');
        }
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof com.google.android.material.textfield.TextInputLayout
                && ((com.google.android.material.textfield.TextInputLayout) view).getError() != null) {
            text.append(((com.google.android.material.textfield.TextInputLayout) view).getError()).append(' ');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            appendText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static int rowOf(ScreenActivity activity, String content) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItem && content.equals(((ListItem) item).content)) {
                return i;
            }
        }
        return -1;
    }

    private static void click(ScreenActivity activity, String content) {
        list(activity).performItemClick(null, rowOf(activity, content), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the text field of the item's row. */
    private static void type(ScreenActivity activity, String content, String text) {
        ListView list = list(activity);
        View row = list.getAdapter().getView(rowOf(activity, content), null, list);
        ((android.widget.EditText) row.findViewById(R.id.edittext_screenlist)).setText(text);
    }

    /** Taps the screen's Submit button (an action row). */
    private static void submit(ScreenActivity activity) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItem && ((ListItem) item).actionListener != null) {
                ((ListItem) item).actionListener.onClick(list);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(ScreenActivity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aScreensListsShowTheirRows() throws Exception {
        ScreenActivity activity = open("/screens/claims");
        assertEquals("Claims", activity.getSupportActionBar().getTitle());
        String rows = rows(activity);
        assertTrue(rows, rows.contains("Recent claims"));
        assertTrue(rows, rows.contains("City Pharmacy $42.50 Paid on 3 March"));
        assertTrue(rows, rows.contains("Eye Care Clinic $180.00 In review"));
        assertTrue(rows, rows.contains("Email the claims team claims@example.com"));
    }

    @Test
    public void anItemOpensItsLinkedScreen() throws Exception {
        ScreenActivity claims = open("/screens/claims");
        click(claims, "Claim");
        Intent next = nextStarted(claims);
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/screens/claim-1001", next.getData().toString());
        ScreenActivity claim = open(next);
        assertEquals("Claim 1001", claim.getSupportActionBar().getTitle());
        assertTrue(rows(claim).contains("Status Paid on 3 March"));
    }

    @Test
    public void anEmptyRequiredFieldShowsItsErrorAndPostsNothing() throws Exception {
        ScreenActivity form = open("/screens/claim-form");
        submit(form);
        assertTrue(rows(form).contains("Please enter a description"));
        assertNotNull(list(form));
        assertTrue(dialog(form) instanceof ErrorDialogFragment);
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aValidFormPostsAndTheNextScreenShows() throws Exception {
        ScreenActivity form = open("/screens/claim-form");
        type(form, "ClaimDescription", "Prescription");
        submit(form);
        Intent next = nextStarted(form);
        assertEquals("Your claim is filed.", ShadowToast.getTextOfLatestToast());
        assertEquals("/screens/claim-filed", next.getData().toString());
        assertTrue(rows(open(next)).contains("We have your claim"));
        assertTrue(rows(open("/screens/claim-form")).contains("Prescription"));
    }

    /** A cancelled confirmation keeps the row; a confirmed one posts the removal. */
    @Test
    public void aConfirmedDeleteRowPostsAndItsItemIsGoneOnReload() throws Exception {
        ScreenActivity expenses = open("/screens/expenses");
        click(expenses, "Expense1");
        ((AlertDialog) dialog(expenses).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowOf(expenses, "Expense1") >= 0);
        assertNull(shadowOf(expenses).getNextStartedActivity());
        click(expenses, "Expense1");
        ((AlertDialog) dialog(expenses).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(expenses);
        assertEquals("Dental cleaning is removed.", ShadowToast.getTextOfLatestToast());
        String rows = rows(open(next));
        assertFalse(rows, rows.contains("Dental cleaning"));
        assertTrue(rows, rows.contains("Contact lenses"));
    }

    @Test
    public void aLinkedFileDownloadsAndOpensInThePdfViewer() throws Exception {
        ScreenActivity claims = open("/screens/claims");
        click(claims, "ClaimsGuide");
        Intent viewer = nextStarted(claims);
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        byte[] file = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(viewer.getStringExtra("FilePath")));
        assertEquals("%PDF", new String(file, 0, 4, "US-ASCII"));
    }

    /** A screen that fails to load shows the service's message; a date the service refuses shows its reason on the field. */
    @Test
    public void theServicesRefusalsAreShown() throws Exception {
        ScreenActivity missing = open("/screens/nope");
        assertEquals("There is no screen nope.", messageOf(dialog(missing)));

        ScreenActivity form = open("/screens/claim-form");
        type(form, "ClaimDescription", "Prescription");
        click(form, "ClaimServiceDate");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog(form).getDialog();
        int nextYear = java.time.LocalDate.now().getYear() + 1;
        picker.updateDate(nextYear, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(form);
        waitFor(() -> dialog(form) instanceof ErrorDialogFragment);
        assertTrue(rows(form), rows(form).contains("Date of service 1/1/" + nextYear + " The date can't be later than today."));
        assertEquals("The date can't be later than today.", messageOf(dialog(form)));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private static String messageOf(DialogFragment dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** ScreenBaseFragment's path: a form that startScreen routes to its fragment host shows, posts and leads on. */
    @Test
    public void aFragmentHostedFormPostsAndTheNextScreenShows() throws Exception {
        ScreenActivity host = open("/screens/claims");
        host.startScreen(Uri.parse("/screens/expense-options"), "Expense options", ScreenType.ExpenseForm, BaseActivity.NavigationLevel.Other);
        ScreenActivity form = open(shadowOf(host).getNextStartedActivity());
        assertTrue(form instanceof ExpenseOptionsActivity);
        assertTrue(rows(form), rows(form).contains("Amount $42.10"));
        submit(form);
        Intent next = nextStarted(form);
        assertEquals("Your choice for this expense is saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("/screens/home", next.getData().toString());
    }

    /** A form screen is kept in saved state: recreated, it shows what was typed without loading again. */
    @Test
    public void aFormKeepsWhatWasTypedWhenRecreated() {
        Intent intent = IntentFactory.createScreenIntent(context, Uri.parse("/screens/claim-form"), null, ScreenActivity.class, null, 0, null);
        org.robolectric.android.controller.ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, intent).setup();
        waitFor(() -> list(controller.get()) != null);
        type(controller.get(), "ClaimDescription", "Glasses");
        controller.recreate();
        assertTrue(rows(controller.get()), rows(controller.get()).contains("Glasses"));
    }
}
