/*
 * Walks SmartScan's screens against the stub server: carriers, the EOB scan form, the upload, the
 * "is this an EOB?" check, the summary and the several-claims list. Each test opens one screen
 * through open, which maps a content name to its activity class, keeps the ActivityController in a
 * shared field and waits for the screen's RecyclerView to fill. Rows are laid out by hand in row
 * so that they can be clicked. Pages enter the form through the add-page dialog and a simulated
 * activity result whose output file the test writes itself.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.intents.ContentUtil;
import app.intents.IntentFactory;
import app.intents.TokenManager;
import auth.AuthHeaders;
import auth.Credentials;
import stub.StubServer;
import testsupport.DemoSession;

/** Issue 15: SmartScan from its carriers to the uploaded EOB's summary and claims. */
@RunWith(RobolectricTestRunner.class)
public class SmartScanTest {

    private StubServer server;
    private Context context;
    /**
     * Set by each call to open; the tests' pause, resume and recreate act on the screen opened
     * most recently, so open must come first.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void logIn() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        DemoSession.logIn(context, server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A carrier row (the categories screen's item leads here) opens the EOB scan form. */
    @Test
    public void pickingACarrierOpensTheScanForm() {
        AppCompatActivity carriers = open("SmartScanEobCarriers", "/screens/smartscan-carriers", R.id.recycler_smartscaneobcarriers);
        // Row 1 is the second laid-out row; its click starts the scan form right away, so no wait
        // is needed before reading the intent.
        row(carriers, R.id.recycler_smartscaneobcarriers, 1).performClick();
        Intent next = shadowOf(carriers).getNextStartedActivity();
        assertEquals(SmartScanEobScanFormActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/screens/smartscan-scan-form", next.getData().toString());
    }

    /** Two photos added from the gallery enable Next, which uploads one PDF of two pages; the server then shows the claims. */
    @Test
    public void twoPagesAreUploadedAsOnePdf() throws Exception {
        AppCompatActivity form = open("SmartScanEobCarriersCarrier", "/screens/smartscan-scan-form", R.id.recycler_smartscaneobscanform_items);
        MaterialButton next = form.findViewById(R.id.button_smartscaneobscanform_next);
        // With no page added, Next stays disabled.
        assertFalse(next.isEnabled());
        for (int page = 0; page < 2; page++) {
            // The first pass clicks row 0 and the second pass clicks row 1.
            row(form, R.id.recycler_smartscaneobscanform_items, page).performClick();
            // The first option of the add-page dialog starts the activity treated here as the
            // gallery pick.
            ReceiptOrganizerTest.chooseInDialog(form, 0);
            Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
            // The result carries no data, so the form reads the picture from the output path its
            // own intent named; the file is copied there before the result is delivered.
            Files.copy(Paths.get("stubs/server/data/receipts/pharmacy.jpg"), ReceiptOrganizerTest.outputPath(gallery));
            shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, null);
        }
        assertTrue(next.isEnabled());

        // Earlier gallery starts are cleared so the wait below sees only what Next starts.
        shadowOf(form).clearNextStartedActivities();
        next.performClick();
        DemoSession.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(SmartScanMultipleClaimsActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The uploaded EOB is fetched back from the stub server with the session's bearer token,
        // so the stored PDF itself can be inspected.
        byte[] eob = DemoSession.<byte[]>await(callback -> WebServiceClient.get("/smartscan/eob", byte[].class, false, callback, null,
                new Credentials(AuthHeaders.bearerAuth(TokenManager.getInstance().getAccessToken())))).data;
        // ISO-8859-1 maps each byte to one char, so binary streams can't break the decoding. The
        // lookahead skips "/Type /Pages", the page-tree node: a two-page file has two "/Type
        // /Page" objects and one "/Type /Pages", and only the two are counted.
        Matcher page = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(eob, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (page.find()) {
            pages++;
        }
        assertEquals(2, pages);
    }

    /** A PDF in which the server finds no page leads to "Is this an EOB?": one answer opens an expense form, the other goes back. */
    @Test
    public void anUnreadableUploadAsksWhetherItIsAnEob() throws Exception {
        AppCompatActivity form = open("SmartScanEobCarriersCarrier", "/screens/smartscan-scan-form", R.id.recycler_smartscaneobscanform_items);
        row(form, R.id.recycler_smartscaneobscanform_items, 0).performClick();
        // Option 2 starts the activity treated here as the receipt organizer, whose result names
        // the file and its content type.
        ReceiptOrganizerTest.chooseInDialog(form, 2);
        Intent organizer = shadowOf(form).getNextStartedActivityForResult().intent;
        // A minimal PDF whose page tree has no kids and a count of 0, so it holds no page for the
        // server to find.
        Files.write(ReceiptOrganizerTest.outputPath(organizer), ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [] /Count 0>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(form).receiveResult(organizer, Activity.RESULT_OK,
                new Intent().putExtra("FileName", "blank.pdf").putExtra("ContentType", "application/pdf"));
        // Cleared so the next started screen is the one that Next starts.
        shadowOf(form).clearNextStartedActivities();
        form.findViewById(R.id.button_smartscaneobscanform_next).performClick();

        AppCompatActivity sure = DemoSession.next(form);
        assertEquals(SmartScanAreYouSureThisIsAnEobActivity.class, sure.getClass());
        TextView header = DemoSession.shown(sure, R.id.textview_smartscanareyousurethisisaneob_header);
        assertEquals("Are you sure this is an explanation of benefits?", header.getText().toString());
        // The secondary button is tried first because the primary one finishes the screen.
        sure.findViewById(R.id.button_smartscanareyousurethisisaneob_secondary).performClick();
        Intent expense = shadowOf(sure).getNextStartedActivity();
        assertEquals(ContentUtil.getActivityClass(ScreenType.ExpenseForm).getName(), expense.getComponent().getClassName());
        assertEquals("/screens/smartscan-expense", expense.getData().toString());
        sure.findViewById(R.id.button_smartscanareyousurethisisaneob_primary).performClick();
        assertTrue(sure.isFinishing());
    }

    /** A photo over the form's size limit is refused with the screen's message and adds no page. */
    @Test
    public void aPageOverTheSizeLimitIsRefused() throws Exception {
        AppCompatActivity form = open("SmartScanEobCarriersCarrier", "/screens/smartscan-scan-form", R.id.recycler_smartscaneobscanform_items);
        row(form, R.id.recycler_smartscaneobscanform_items, 0).performClick();
        ReceiptOrganizerTest.chooseInDialog(form, 0);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        // 10485761 bytes is 10 × 1024 × 1024 + 1, one byte more than the ten megabytes the message
        // names.
        Files.write(ReceiptOrganizerTest.outputPath(gallery), new byte[10485761]);
        // The result is delivered while paused, as on return from a real gallery, and the error
        // dialog is looked for after resume.
        controller.pause();
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, null);
        controller.resume();
        DialogFragment error = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertEquals("A page may be 10 MB at most.", ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        // A single row is what the form shows with no page added, so the refused file added
        // nothing.
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.recycler_smartscaneobscanform_items)).getAdapter().getItemCount());
        assertFalse(form.findViewById(R.id.button_smartscaneobscanform_next).isEnabled());
    }

    /**
     * The summary lists the server's data rows; its Edit button opens the edit choices, which a rotation
     * (the activity recreated) keeps on screen and working: manual edit opens the expense form.
     */
    @Test
    public void theSummaryListsTheServersRowsAndEditOpensItsDialog() {
        AppCompatActivity summary = open("SmartScanEobSummary", "/screens/smartscan-summary", R.id.recycler_smartscaneobsummary_sumarydata);
        RecyclerView rows = summary.findViewById(R.id.recycler_smartscaneobsummary_sumarydata);
        // The server's data gives six summary rows.
        assertEquals(6, rows.getAdapter().getItemCount());
        View provider = row(summary, R.id.recycler_smartscaneobsummary_sumarydata, 1);
        assertEquals("Provider", ((TextView) provider.findViewById(R.id.textview_smartscansummaryitem_label)).getText().toString());
        assertEquals("Valley Clinic", ((TextView) provider.findViewById(R.id.textview_smartscansummaryitem_value)).getText().toString());

        // Clicking row 5, the last one, opens the edit choices, and idling lets the dialog
        // fragment commit.
        row(summary, R.id.recycler_smartscaneobsummary_sumarydata, 5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment edit = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("VERTICAL_BUTTONS_DIALOG_TAG");
        assertTrue(edit.getDialog().isShowing());

        // recreate rebuilds the activity as a rotation does, and the fragment manager restores the
        // dialog fragment under the same tag.
        controller.recreate();
        AppCompatActivity rotated = (AppCompatActivity) controller.get();
        // The rebuilt activity's list is waited for before the restored dialog is used.
        awaitRows(rotated, R.id.recycler_smartscaneobsummary_sumarydata);
        DialogFragment recreated = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("VERTICAL_BUTTONS_DIALOG_TAG");
        assertTrue(recreated.getDialog().isShowing());
        // The positive button is manual edit, which opens the expense form.
        recreated.getDialog().findViewById(R.id.button_verticalbuttonsdialog_positive).performClick();
        Intent manualEdit = shadowOf(rotated).getNextStartedActivity();
        assertEquals(ContentUtil.getActivityClass(ScreenType.ExpenseForm).getName(), manualEdit.getComponent().getClassName());
        assertEquals("/screens/smartscan-expense", manualEdit.getData().toString());
    }

    /** A claim row of a several-claims EOB opens that claim's summary. */
    @Test
    public void aClaimRowOpensItsSummary() {
        AppCompatActivity claims = open("SmartScanMultipleClaims", "/screens/smartscan-claims", R.id.recycler_smartscanmultipleclaims_data);
        // The first claim's row starts the summary screen, with its URI as the intent's data.
        row(claims, R.id.recycler_smartscanmultipleclaims_data, 0).performClick();
        Intent next = shadowOf(claims).getNextStartedActivity();
        assertEquals(SmartScanEobSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/screens/smartscan-summary", next.getData().toString());
    }

    /** The screen of the given content as startListItem opens it, once its list (listId) holds rows. */
    private AppCompatActivity open(String content, String uri, int listId) {
        // The lookup goes from content to ScreenType to activity class, so the test builds
        // whatever class the app maps the content to.
        Class<? extends Activity> type = ContentUtil.getActivityClass(ContentUtil.getForm(content));
        Intent intent = IntentFactory.createScreenIntent(context, Uri.parse(uri), null, type, null, 0, null);
        // setup runs create, start and resume, and the controller is kept for later lifecycle
        // steps.
        controller = Robolectric.buildActivity(type, intent).setup();
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        awaitRows(activity, listId);
        return activity;
    }

    /** Waits until the activity's list (listId) holds rows. */
    private static void awaitRows(Activity activity, int listId) {
        DemoSession.idleUntil(() -> {
            RecyclerView list = activity.findViewById(listId);
            // A non-empty adapter shows the server's reply has been bound; an attached adapter on
            // its own may still be empty.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
    }

    /** The list's row at position, laid out. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A RecyclerView creates child views only during layout, so the list is measured and laid
        // out at an exact 1080×4000 before a child is asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // A child's index equals its adapter position only for rows laid out from the top within
        // the 4000-pixel height.
        return list.getChildAt(position);
    }
}
