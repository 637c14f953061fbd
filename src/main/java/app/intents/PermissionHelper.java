/*
 * Checks and requests Android runtime permissions and shows explanation or denial dialogs around
 * the system prompt. checkOrRequestPermission leads to requestPermission and then
 * requestPermissions. That step either shows an ErrorDialogFragment2 whose button starts
 * ActivityCompat.requestPermissions, or requests at once when no rationale is due. The request
 * code comes from the first permission, and the answer arrives later with that code in the
 * activity's permission result callback.
 */
package app.intents;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs.ErrorDialogFragment2;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;

public class PermissionHelper {

    /**
     * True only when the permission is already granted. False means a request or rationale dialog
     * was started and the answer comes asynchronously.
     */
    public static boolean checkOrRequestPermission(FragmentActivity activity,
                                                   String permission) {
        if (PermissionHelper.hasPermission(activity, permission)) {
            return true;
        } else {
            PermissionHelper.requestPermission(activity, permission);
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the storage-read and camera permissions have a denial text; any other permission gets
     * an empty message.
     */
    private static String getDeniedMessage(Context context, String permission) {
        switch (permission) {
             case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.permissions_deniedstorage);
            case Manifest.permission.CAMERA:
                return context.getString(R.string.permissions_deniedcamera);
            default:
                return "";
        }
    }

    /**
     * Related permissions share a code, e.g. WRITE_EXTERNAL_STORAGE gives 2 like
     * READ_EXTERNAL_STORAGE. Unlisted permissions give 0, so a result handler cannot tell them
     * apart.
     */
    private static int getPermissionRequestCode(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return 1;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 2;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.READ_PHONE_STATE:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The location and phone-state permissions share one rationale text. WRITE_EXTERNAL_STORAGE
     * and unlisted permissions keep the empty default.
     */
    private static String getRationaleMessage(Context context, String permission) {
        String message = "";
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.READ_PHONE_STATE:
                message = context.getString(R.string.permissions_rationalersa);
                break;
             case Manifest.permission.READ_EXTERNAL_STORAGE:
                message = context.getString(R.string.permissions_rationalestorage);
                break;
            case Manifest.permission.CAMERA:
                message = context.getString(R.string.permissions_rationalecamera);
                break;
        }
        return message;
    }

    /**
     * dialog and which are ignored, so any dialog button finishes the activity.
     */
    private static void finishActivityOnClick(BaseActivity activity, DialogInterface dialog,
                                              int which) {
        activity.finish();
    }

    private static void requestPermission(final FragmentActivity activity, final String permission) {
        requestPermissions(activity, new String[]{permission});
    }

    public static void requestPermissions(final FragmentActivity activity, final String[] permissions) {
        // Only permissions[0] decides the rationale check, the text and the request code. For
        // example, {CAMERA, READ_EXTERNAL_STORAGE} uses the camera text and code 1. An empty array
        // throws ArrayIndexOutOfBoundsException.
        if (PermissionHelper.shouldShowRationale(activity, permissions[0])) {
            ErrorDialogFragment2 errorDialogFragment2 = new ErrorDialogFragment2();
            // The system prompt is deferred until the user taps the rationale dialog's button.
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> ActivityCompat.requestPermissions
                    (activity, permissions, getPermissionRequestCode(permissions[0]));
            errorDialogFragment2.setup(R.string.permissions_dialogtitle,
                    PermissionHelper.getRationaleMessage(activity, permissions[0]), onClickListener);

            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).showDialogFragment(errorDialogFragment2);
            } else {
                // Removes any fragment already tagged "Dialog" so two dialogs don't stack.
                // Exceptions from the commit or from show are printed and swallowed, so the dialog
                // may not appear at all.
                FragmentManager manager = activity.getSupportFragmentManager();
                Fragment prev = manager.findFragmentByTag("Dialog");
                if (prev != null) {
                    FragmentTransaction ft = manager.beginTransaction().remove(prev);
                    try {
                        ft.commitAllowingStateLoss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    errorDialogFragment2.show(manager, "Dialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, getPermissionRequestCode(permissions[0]));
        }
    }

    /**
     * This is just the negation of the rationale flag. That flag is also false before the first
     * request, so the result means permanent denial only after a request has been refused.
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String permissions) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions);
    }

    private static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Shows the denial text; its button closes the activity through finishActivityOnClick.
     */
    public static void showPermissionDeniedDialog(final BaseActivity activity, String permission) {
        showPermissionDialog(activity, permission, (dialog, which) ->
                finishActivityOnClick(activity, dialog, which));
    }

    private static void showPermissionDialog(final BaseActivity activity, String permission, DialogInterface.OnClickListener onClickListener) {
        ErrorDialogFragment2 errorDialogFragment2 = new ErrorDialogFragment2();
        errorDialogFragment2.setup(R.string.permissions_dialogtitle,
                PermissionHelper.getDeniedMessage(activity, permission), onClickListener);

        activity.showDialogFragment(errorDialogFragment2);
    }
}
