/*
 * Checks the eligible-expense scanner end to end against a local stub server that each test starts
 * and logs a demo user into. Two tests open the scanner as the home screen's quick link does, with
 * the camera permission already granted. They then pass a barcode value to the activity's
 * onBarcode and wait for the eligibility fragment to show the server's answer. One of them gets
 * that value by drawing a real UPC-A symbol into an NV21 frame and running the Mobile Vision
 * BarcodeDetector over it. The third test drives the camera screen's dialog for a denied
 * permission.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.fragment.ProductEligibilityInfoFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.intents.ContentUtil;
import app.intents.FileUtils;
import app.intents.IntentFactory;
import stub.StubServer;
import testsupport.DemoSession;

/** Issue 14: the in-app camera's permission and error paths, and scanning an eligible expense. */
@RunWith(RobolectricTestRunner.class)
public class ScanEligibleTest {

    private StubServer server;
    private Context context;

    @Before
    public void logIn() throws Exception {
        // Port 0 lets the server take any free port; logIn is handed this instance, so each test
        // talks to its own server.
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        DemoSession.logIn(context, server);
    }

    @After
    public void stopServer() {
        // Stopped after every test so the next @Before can start a fresh server.
        server.stop();
    }

    /** The product's UPC-A barcode, printed on an image and read by the device's detector, leads to "eligible". */
    @Test
    public void anEligibleProductsBarcodeShowsEligible() throws Exception {
        ScanEligibleActivity activity = openScanner();
        // The detector decodes the drawn bars back to text, and valueAt(0) takes the first result,
        // so this line needs at least one barcode found. The code 012345678905 has a valid UPC-A
        // check digit: (0+2+4+6+8+0)×3 + (1+3+5+7+9) = 85, and 85 + 5 reaches 90.
        SparseArray<Barcode> read = new BarcodeDetector.Builder(activity).setBarcodeFormats(1697).build().detect(frameOf("012345678905"));
        // The decoded text enters through the same method the live camera path would call, so
        // everything after detection runs as in the app.
        activity.onBarcode(read.valueAt(0).displayValue);
        assertEquals("Eligible: this product can be paid for from your account.", awaitAnswer(activity));
    }

    /** A code the service does not know: the result screen says what the server answered. */
    @Test
    public void anUnknownCodeShowsTheServersMessage() {
        ScanEligibleActivity activity = openScanner();
        // The value is passed straight to onBarcode without drawing, since only the server's reply
        // to an unknown code is under test.
        activity.onBarcode("099999999993");
        assertEquals("This product was not found in the list of eligible expenses.", awaitAnswer(activity));
    }

    /** The camera denied (a receipt's "camera" choice): its message, and OK closes the camera. */
    @Test
    public void aDeniedCameraSaysSoAndCloses() {
        // The camera intent is given a temp file as its output, as a receipt's camera choice does.
        File output = FileUtils.getInstance(context).createTempFile();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, IntentFactory.createCameraIntent(context, output)).setup().get();
        Fragment preview = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // setup() runs the screen far enough to ask for the camera; Robolectric records the
        // request instead of showing a prompt, and the first requested permission must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        // Denial is delivered by calling the preview fragment's callback directly, as the system
        // would after the prompt.
        preview.onRequestPermissionsResult(142, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.permissions_deniedcamera), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs any work the click queued before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }

    /** The scanner as Home's scan quick link opens it (startListItem of the ScanAnEligibleExpenseItem), the camera allowed. */
    private ScanEligibleActivity openScanner() {
        // Granting CAMERA up front keeps the scanner from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The content name maps to a ScreenType, and the type maps to the activity class that is
        // both named in the intent and built.
        ScreenType type = ContentUtil.getForm("ScanAnEligibleExpenseItem");
        Intent intent = IntentFactory.createScreenIntent(context, Uri.parse("/screens/scan-eligible"), "Scan an eligible expense",
                ContentUtil.getActivityClass(type), null, 1, null);
        ScanEligibleActivity activity = (ScanEligibleActivity) Robolectric.buildActivity(ContentUtil.getActivityClass(type), intent).setup().get();
        // The barcode-scanner fragment is not there when setup returns, so the looper is idled
        // until its tag resolves; onBarcode is only called after that.
        DemoSession.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BARCODE_SCANNER") != null);
        return activity;
    }

    private static String awaitAnswer(ScanEligibleActivity activity) {
        DemoSession.idleUntil(() -> {
            // Both the right fragment type and a created view are required, because the answer's
            // TextView lives in that view and the activity's findViewById finds it only once the
            // view is attached.
            Fragment info = activity.getSupportFragmentManager().findFragmentByTag("PRODUCT_ELIGIBILITY_INFO");
            return info instanceof ProductEligibilityInfoFragment && info.getView() != null;
        });
        return ((TextView) activity.findViewById(R.id.textview_producteligibilityinfo_sigisresponse)).getText().toString();
    }

    /** A camera frame (NV21) of the code's UPC-A barcode: black bars on white, as the scanner's target area holds it. */
    private static Frame frameOf(String upc) throws Exception {
        // ZXing's writer widens the matrix if 400 pixels are too narrow for the symbol, so every
        // size below is read from bars rather than assumed; true cells are bars.
        BitMatrix bars = new UPCAWriter().encode(upc, BarcodeFormat.UPC_A, 400, 100);
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane, so
        // 400×100 pixels need 40000 + 20000 = 60000 bytes.
        byte[] nv21 = new byte[bars.getWidth() * bars.getHeight() * 3 / 2];
        // 128 is the neutral chroma value, so filling the whole buffer leaves the image
        // colourless; the loop then overwrites only the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Luma 0 for a bar and 255 for a space gives black on white; the row-major index y
                // × width + x matches the luma plane's layout.
                nv21[y * bars.getWidth() + x] = bars.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The width, height and format given here must match how the buffer was filled, or the
        // detector reads the bytes as a different image.
        return new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), bars.getWidth(), bars.getHeight(), ImageFormat.NV21).build();
    }
}
