/*
 * Tests the receipt organizer screen against a fresh stub server for each test, logged in through
 * DemoSession beforehand. Tests open the screen with the same intent the home quick link builds,
 * then wait until the RecyclerView's row texts equal an expected list, because server calls finish
 * off the main thread. Steps go through the screen's list dialogs under the "Dialog" fragment tag.
 * Camera and picker intents are captured from the activity's shadow and answered with
 * receiveResult. An in-memory ContentProvider registered under MediaStore's authority holds the
 * camera roll's photo rows. Downloaded files are compared byte for byte with files under
 * stubs/server/data/receipts.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.List;

import app.dialogs.ErrorDialogFragment2;
import app.intents.ContentUtil;
import app.intents.FileUtils;
import app.intents.TokenManager;
import auth.AuthHeaders;
import auth.Credentials;
import app.intents.IntentFactory;
import stub.StubServer;
import testsupport.DemoSession;

@RunWith(RobolectricTestRunner.class)
public class ReceiptOrganizerTest {

    /**
     * The rows as the grid lists them: a month header, then that month's receipt label. An empty
     * string is a receipt without a label. Row 1 is a used receipt, and row 3 is the unlabelled
     * PDF receipt that several tests tap.
     */
    private static final List<String> SERVER_RECEIPTS = List.of("March 2025", "Allergy medicine", "February 2025", "");
    /**
     * Replaced by logIn before each test and stopped after it, so no test sees another test's
     * uploads, removals or labels.
     */
    private StubServer server;
    private Context context;

    /** A fresh server a test (its receipts start as data/receipts holds them), started inside the sandbox. */
    @Before
    public void logIn() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // The session must exist before any screen is built, because open() awaits rows that only
        // a logged-in request returns.
        DemoSession.logIn(context, server);
    }

    @After
    public void stopServer() {
        // Stopping the server here lets the next test start its own server with the receipts
        // reset.
        server.stop();
    }

    /** Home's quick link: the organizer lists the server's two receipts under their month headers. */
    @Test
    public void listsTheServersReceipts() {
        ReceiptOrganizerActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.recyclerview_receiptorganizer);
        // The child indices follow SERVER_RECEIPTS, which open() has already awaited: child 1 is
        // "Allergy medicine" and child 3 is the unlabelled receipt.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageview_receiptorganizeritem_usedreceipt).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.imageview_receiptorganizeritem_usedreceipt).getVisibility());
    }

    /** The add button's camera choice uploads the photo, which is then listed; removing it takes it away. */
    @Test
    public void anUploadedReceiptIsListedAndARemovedOneIsGone() throws Exception {
        ReceiptOrganizerActivity activity = open();
        Intent camera = chooseCamera(activity);
        // This writes a small file to the path the camera intent asked for, so a file is there
        // when the result arrives.
        Files.write(outputPath(camera), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The new upload is listed under a header for the current month in US English, for example
        // "April 2025", with an empty label above the existing rows.
        String month = LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
        awaitRows(activity, List.of(month, "", "March 2025", "Allergy medicine", "February 2025", ""));

        // After the upload, row 1 is the new receipt.
        rowView(activity, 1).performClick();
        // In a receipt's dialog, option 1 opens a confirmation, and its positive button removes
        // the receipt.
        chooseInDialog(activity, 1);
        ((AlertDialog) dialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the removal completes, the grid returns to exactly the server's starting rows.
        awaitRows(activity, SERVER_RECEIPTS);
    }

    /** "View" on a PDF receipt downloads it and opens it in the app's PDF viewer. */
    @Test
    public void viewingAPdfReceiptOpensItInTheViewer() throws Exception {
        ReceiptOrganizerActivity activity = open();
        // Row 3 is the PDF receipt.
        rowView(activity, 3).performClick();
        // Option 0 of a receipt's dialog is View.
        chooseInDialog(activity, 0);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still takes it.
        DemoSession.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        // The downloaded file's path comes in the FilePath extra. The next assertion compares that
        // file with the server's copy.
        assertEquals("Dental invoice.pdf", viewer.getStringExtra("ExtraScreenTitle"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/receipts/dental.pdf")),
                Files.readAllBytes(Paths.get(viewer.getStringExtra("FilePath"))));
    }

    /** "Add label" keeps at most the settings' length (30) of what is typed, and the server then lists it. */
    @Test
    public void aLabelLongerThanTheLimitIsCut() {
        ReceiptOrganizerActivity activity = open();
        rowView(activity, 3).performClick();
        chooseInDialog(activity, 2);
        // Option 2 opens a label dialog built as a plain AlertDialog, which is why it is found as
        // the latest dialog and not by fragment tag.
        AlertDialog labelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = labelDialog.findViewById(R.id.textinputedittext_receiptorganizerlabel);
        input.setText("Root canal, lower left molar, second visit");
        labelDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed 42 characters are cut to the first 30: "Root canal," is 11, " lower" brings it
        // to 17, " left" to 22, " molar," to 29, and the space to 30. The trailing space is kept.
        awaitRows(activity, List.of("March 2025", "Allergy medicine", "February 2025", "Root canal, lower left molar, "));
    }

    /** Picker mode (a form's receipt choice): the tapped receipt is downloaded into the caller's file and named. */
    @Test
    public void pickerModeReturnsTheChosenReceipt() throws Exception {
        // Picker mode writes the chosen receipt into this file.
        File output = FileUtils.getInstance(context).createTempFile();
        // An intent carrying an output file opens the screen in picker mode.
        Intent intent = IntentFactory.createReceiptOrganizerIntent(context, output, Uri.parse("/screens/receipts"));
        ReceiptOrganizerActivity activity = Robolectric.buildActivity(ReceiptOrganizerActivity.class, intent).setup().get();
        awaitRows(activity, SERVER_RECEIPTS);
        // In picker mode, tapping a row downloads it straight away without the receipt dialog, and
        // the screen then finishes.
        rowView(activity, 3).performClick();
        DemoSession.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Dental invoice.pdf", result.getStringExtra("FileName"));
        assertEquals("application/pdf", result.getStringExtra("ContentType"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/receipts/dental.pdf")), Files.readAllBytes(output.toPath()));
    }

    /** The add button's "Photos" choice: the camera roll lists the device's photos; the confirmed one is uploaded. */
    @Test
    public void aPhotoFromTheCameraRollIsUploaded() throws Exception {
        // Registering Photos under MediaStore.AUTHORITY sends the content resolver's media queries
        // and inserts to it.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        // The camera roll's query needs read permission on external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The row's DATA column holds this file's path, so the copied image is read from the app's
        // external files directory.
        File photo = new File(context.getExternalFilesDir(null), "DCIM/Camera/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/receipts/pharmacy.jpg"), photo.toPath());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, photo.getPath());
        row.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // The row is appended to Photos' list, so the camera roll's query below returns exactly
        // one photo.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        ReceiptOrganizerActivity activity = open();
        activity.findViewById(R.id.floatingactionbutton_receiptorganizer_add).performClick();
        // In the add dialog, option 1 is Photos, which starts the camera roll for a result.
        chooseInDialog(activity, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera roll is built from the organizer's own intent, so it receives the same
        // extras.
        CameraRollActivity cameraRoll = Robolectric.buildActivity(CameraRollActivity.class, pick).setup().get();
        GridView grid = cameraRoll.findViewById(R.id.gridview_cameraroll);
        assertEquals(1, grid.getCount());
        // Tapping item 0 opens a confirmation dialog. Its positive button sets RESULT_OK once the
        // looper has run.
        grid.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(cameraRoll).getResultCode());

        // The organizer gets back its own request intent with null data and RESULT_OK.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        String month = LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
        awaitRows(activity, List.of(month, "", "March 2025", "Allergy medicine", "February 2025", ""));
    }

    /** A photo over the screen's size limit is refused with the screen's message, before any upload. */
    @Test
    public void aFileOverTheSizeLimitIsRefused() throws Exception {
        ReceiptOrganizerActivity activity = open();
        Intent camera = chooseCamera(activity);
        // 5242881 bytes is 5 × 1024 × 1024 + 1, one byte over 5 MB.
        Files.write(outputPath(camera), new byte[5242881]);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("The file is larger than 5 MB. Please choose a smaller one.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The refusal is a plain dialog, and nothing is placed under the screen's "Dialog" tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Dialog"));
    }

    /** A camera that returns without a photo (its error path) ends in the generic error. */
    @Test
    public void aMissingPhotoEndsInAnError() {
        ReceiptOrganizerActivity activity = open();
        Intent camera = chooseCamera(activity);
        // No file was written to the camera's output path before this result.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // dialog() already waits for a shown fragment. This waits further, until that fragment is
        // the error dialog.
        DemoSession.idleUntil(() -> dialog(activity) instanceof ErrorDialogFragment2);
        assertEquals(activity.getString(R.string.all_genericerrormessage),
                ((TextView) dialog(activity).getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A label update the server refuses (the receipt is gone) shows its message and takes the overlay down. */
    @Test
    public void aRefusedLabelLeavesTheScreenUsable() {
        ReceiptOrganizerActivity activity = open();
        // This deletes the receipt directly on the server with the session's bearer token. The
        // screen still lists it, so the next label update is refused. await blocks until the
        // callback fires.
        DemoSession.await(callback -> WebServiceClient.remove("/receipts/2", ConsumerLoginResult.class, true, callback, null,
                new Credentials(AuthHeaders.bearerAuth(TokenManager.getInstance().getAccessToken()))));
        // Row 3 is the receipt just removed on the server.
        rowView(activity, 3).performClick();
        // The label dialog is confirmed without typing anything.
        chooseInDialog(activity, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoSession.idleUntil(() -> dialog(activity) instanceof ErrorDialogFragment2);
        assertEquals("There is no such receipt.", ((TextView) dialog(activity).getDialog().findViewById(android.R.id.message)).getText().toString());
        // The progress overlay must be hidden after the error, or it would keep covering the grid.
        assertEquals(View.GONE, activity.findViewById(R.id.framelayout_receiptorganizer_progressindicator).getVisibility());
    }

    /** The organizer as HomeFragment's quick link starts it (NavigationActivity.startScreen), once its rows are shown. */
    private ReceiptOrganizerActivity open() {
        Intent intent = IntentFactory.createScreenIntent(context, Uri.parse("/screens/receipts"), "Receipt organizer",
                ContentUtil.getActivityClass(ScreenType.ReceiptOrganizer), null, 1, null);
        // Rows load asynchronously after setup, so open() returns only once awaitRows has seen the
        // starting list.
        ActivityController<ReceiptOrganizerActivity> controller = Robolectric.buildActivity(ReceiptOrganizerActivity.class, intent).setup();
        awaitRows(controller.get(), SERVER_RECEIPTS);
        return controller.get();
    }

    /** Waits until the grid shows these rows: the header texts and the documents' labels, top to bottom. */
    private static void awaitRows(ReceiptOrganizerActivity activity, List<String> rows) {
        // The whole ordered list must match, so an extra, missing or reordered row keeps the wait
        // going.
        DemoSession.idleUntil(() -> rows.equals(rowTexts(activity)));
    }

    private static List<String> rowTexts(ReceiptOrganizerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerview_receiptorganizer);
        List<String> texts = new ArrayList<>();
        // Before the layout holds the grid, an empty list is returned, which never equals an
        // expected list.
        if (grid == null) {
            return texts;
        }
        // A RecyclerView creates its child rows during layout, so the grid is measured and laid
        // out at 1080 by 4000 pixels, tall enough for these few rows, before its children are
        // read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView label = row.findViewById(R.id.textview_receiptorganizeritem_label);
            // Header rows have no label view and are TextViews themselves. A receipt without a
            // label reads as "".
            texts.add(label == null ? ((TextView) row).getText().toString() : label.getText().toString());
        }
        return texts;
    }

    /** The add button's "Camera" choice: the in-app camera's intent. */
    private static Intent chooseCamera(ReceiptOrganizerActivity activity) {
        activity.findViewById(R.id.floatingactionbutton_receiptorganizer_add).performClick();
        // In the add dialog, option 0 is Camera.
        chooseInDialog(activity, 0);
        // This takes the intent off the queue, so each call sees only the next request.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static Path outputPath(Intent intent) {
        // The camera's output Uri path is used as a file path, so tests can write the photo
        // themselves.
        return Paths.get(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static View rowView(ReceiptOrganizerActivity activity, int position) {
        // The position is the child index of the rows laid out by rowTexts, matching the indices
        // of the expected lists.
        return ((RecyclerView) activity.findViewById(R.id.recyclerview_receiptorganizer)).getChildAt(position);
    }

    /** The device's photo library (MediaStore's images), holding what a test inserts. */
    public static class Photos extends ContentProvider {
        /**
         * Rows are kept in insertion order for the provider's lifetime. Each test run registers a
         * new instance.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are exactly the requested projection. A column a row never set
            // comes back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned Uri ends in the row's 1-based position, so the first insert gives
            // ".../1".
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The screen's one dialog (BaseActivity's "Dialog" tag), once shown. */
    static DialogFragment dialog(FragmentActivity activity) {
        // This waits until the tag holds a DialogFragment whose Dialog has been created, because
        // getDialog() is null until then.
        DemoSession.idleUntil(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("Dialog");
            return shown instanceof DialogFragment && ((DialogFragment) shown).getDialog() != null;
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    /** Taps an option of the screen's list dialog. */
    static void chooseInDialog(FragmentActivity activity, int option) {
        ((AlertDialog) dialog(activity).getDialog()).getListView().performItemClick(null, option, option);
        // Running the looper lets the work posted by the tap, such as the next dialog or a started
        // activity, happen before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
