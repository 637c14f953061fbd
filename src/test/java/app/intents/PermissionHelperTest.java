/*
 * Tests how PermissionHelper handles the camera permission on a bare BaseActivity subclass. One
 * test covers the check and the request, then the dialog for a permanently denied permission,
 * whose button closes the screen. The other covers the rationale dialog, which must appear before
 * any request is made. Each test gets a new activity from setUp. Dialogs are read through the
 * fragment manager only after the main looper has been idled.
 */
package app.intents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric supplies the Android framework in the JVM, so the activity lifecycle, fragment
 * transactions and permission requests run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /** A screen that asks for the camera, as the receipt screens do. */
    public static class CameraScreen extends BaseActivity {
    }

    /**
     * Rebuilt before each test, so no permission request or dialog fragment carries over from one
     * test to the next.
     */
    private CameraScreen activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialog fragments can be
        // committed on it right away.
        activity = Robolectric.buildActivity(CameraScreen.class).setup().get();
    }

    /** The app's dialog (tag "Dialog") once shown. */
    private AlertDialog shownDialog() {
        // Fragment transactions are posted to the main looper. Without this idle,
        // findFragmentByTag would still return null and the cast below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        // Both casts assume the "Dialog" fragment is a DialogFragment holding an AlertDialog;
        // anything else fails the test with a ClassCastException or NullPointerException.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
    }

    private String message(AlertDialog dialog) {
        // android.R.id.message is the platform id of the AlertDialog's message text view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The camera is asked for under its request code; once it is denied for good, the denied message says so
     * and its button closes the screen.
     */
    @Test
    public void deniedCameraShowsTheDeniedMessage() {
        // Robolectric grants no permission by default, so the check returns false and a request is
        // made.
        assertFalse(PermissionHelper.checkOrRequestPermission(activity, Manifest.permission.CAMERA));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // No rationale is set and the permission is not granted, and the helper reports this
        // combination as permanently denied.
        assertTrue(PermissionHelper.isPermissionPermanentlyDenied(activity, Manifest.permission.CAMERA));
        PermissionHelper.showPermissionDeniedDialog(activity, Manifest.permission.CAMERA);
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.permissions_deniedcamera), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the button click posted before the test asks whether the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** When a rationale is due, it is shown first and the request is made only from its button. */
    @Test
    public void rationaleComesBeforeTheRequest() {
        // With a rationale due, requestPermissions shows the rationale dialog and makes no request
        // yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionHelper.requestPermissions(activity, new String[] {Manifest.permission.CAMERA});
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.permissions_rationalecamera), message(dialog));
        // Null proves that no request has reached the activity while the rationale is showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request comes only from the rationale's button, under the same request code 1 that
        // checkOrRequestPermission uses.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
