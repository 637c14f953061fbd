package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Picks the camera that photographs a document: the first one facing away from the user.
 */
public final class CameraIdFinder {

    public static final CameraIdFinder INSTANCE = new CameraIdFinder();

    private CameraIdFinder() {
    }

    /** The back camera's id, or null when the device has none (the caller reports a camera error). */
    public String findCameraId(CameraManager manager) throws CameraAccessException {
        for (String cameraId : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        return null;
    }
}
