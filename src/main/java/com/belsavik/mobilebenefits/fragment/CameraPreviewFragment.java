/*
 * Shows a live camera feed in a TextureView and ties the camera2 device to the fragment lifecycle.
 * onResume checks the camera permission, then opens the camera at once or waits for the texture to
 * become available. CameraDeviceService.connect reads the camera characteristics, picks an output
 * size, starts a background handler thread and asks CameraManager to open the device; the device
 * callbacks then build a capture session with a repeating preview request. A one-permit semaphore,
 * initializerLock, is held from connect until the session is configured or setup fails, and
 * disconnect waits on it before tearing down. Subclasses add extra output surfaces through
 * onCreateInstruments and can turn on tap-to-focus, and camera errors are routed through
 * notifyCameraError to end the host activity.
 */
package com.belsavik.mobilebenefits.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import camera.CameraIdFinder;

/**
 * A lightweight {@link Fragment} for previewing camera feed on the screen.
 */
public class CameraPreviewFragment extends BaseFragment implements TextureView.SurfaceTextureListener {
    /**
     * Sensor orientation values matched in onUpdatePreviewTransformations; DEGREES_90 is also the
     * fallback when the characteristics report no sensor orientation.
     */
    static final int DEGREES_360 = 360;
    static final int DEGREES_270 = 270;
    static final int DEGREES_180 = 180;
    static final int DEGREES_90 = 90;
    static final int DEGREES_0 = 0;

    /**
     * Single log tag for all output here, including the touch focus messages.
     */
    private static final String LOG_CAT = "CameraDeviceService";
    private static final String CAMERA_BACKGROUND_THREAD = "camera_background_thread";

    /**
     * Passed to requestPermissions with request code 142, which onRequestPermissionsResult
     * matches.
     */
    private static final String[] CAMERA_PERMISSION = {Manifest.permission.CAMERA};
    /**
     * Created when the class loads and bound to that thread's looper; notifyCameraError compares
     * the current looper with it to decide whether to post or run directly.
     */
    private static final Handler mainThreadHandler = new Handler();

    /**
     * Set on the auto-focus start-trigger request so the capture callback can single that capture
     * out.
     */
    private static final String FOCUS_TAG = "FOCUS_TAG";
    /**
     * Side of the square metering region, in active-array pixels, built around a tap; half of it,
     * 50, is subtracted from the tap point to center the square.
     */
    private static final int FOCUS_TOUCH_AREA = 100;
    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        /**
         * Returns only the sign of the area difference, e.g. 640x480 (307200) against 1280x720
         * (921600) gives -1, so Collections.min and max pick by pixel count.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                               (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Lets applyInstruments run one loop for onCreate, onBuildInstrumentSurface,
     * onPreviewAvailable and onDestroy alike.
     */
    private interface CameraDeviceInstrumentOperation {
        void onApply(CameraDeviceInstrument instrument);
    }

    /**
     * Abstraction around {@link CameraDevice} service connection states and preview surfaces.
     */
    public class CameraDeviceService extends CameraDevice.StateCallback {
        /**
         * Application context only, so the service holds no activity; release clears it on detach.
         */
        private Context appContext;
        /**
         * Set by connect and cleared by disconnect and release; onOpened closes a just-opened
         * device if this is null by then, and onUpdatePreviewTransformations does nothing while it
         * is null.
         */
        private TextureView previewTextureView;
        /**
         * Null when onCreateInstruments returns null, in which case applyInstruments skips all
         * instrument callbacks.
         */
        private List<CameraDeviceInstrument> cameraInstruments;
        /**
         * Becomes a touch listener on the texture only when isTouchFocusEnabled is true and this
         * is non-null at connect time.
         */
        private CameraFocusInstrument cameraFocusInstrument;

        /**
         * Characteristics of the chosen camera, cached by connect and handed to the touch handler
         * for the active array size and AF region support.
         */
        private CameraCharacteristics chars;
        /**
         * Buffer size in sensor orientation; onOpened sizes the texture with it and
         * onUpdatePreviewTransformations scales against it.
         */
        private Size cameraDeviceOutputSize;
        /**
         * True once connect finds continuous-picture AF among the advertised modes; onOpened then
         * sets that mode on the preview request.
         */
        private boolean continuousPictureFocusMode;
        /**
         * Range with the highest lower bound among those advertised, set on the preview request
         * when present.
         */
        private Range<Integer> fpsMode;
        /**
         * Sensor orientation in degrees, 90 when unreported.
         */
        private int cameraOrientation;

        /**
         * Thread that receives all camera and session callbacks; a new one is started by each
         * connect and it is quit and joined by disconnect.
         */
        private HandlerThread cameraThread;
        private Handler cameraThreadHandler;
        /**
         * Assigned in onConfigured; disconnect closes and clears it.
         */
        private CameraCaptureSession cameraCaptureSession;
        /**
         * Assigned in onOpened; onDisconnected and onError close and clear it.
         */
        private CameraDevice cameraDevice;
        /**
         * Shared with the touch focus handler, which changes its AF settings and tag and rebuilds
         * requests from it.
         */
        private CaptureRequest.Builder previewRequestBuilder;

        /**
         * A reference to the output {@link Surface} resolved from {@link CameraDeviceInstrument}.
         */
        private Surface instrumentSurface;

        /**
         * Keeps only the application context of whatever context attaches the fragment.
         */
        private CameraDeviceService(Context appContext) {
            this.appContext = appContext.getApplicationContext();
        }

        /**
         * Runs op on each instrument in list order; a null list makes this a no-op.
         */
        private void applyInstruments(CameraDeviceInstrumentOperation op) {
            if (cameraInstruments != null) {
                for (CameraDeviceInstrument instrument : cameraInstruments) {
                    op.onApply(instrument);
                }
            }
        }

        /**
         * Grabs suitable size for a camera preview.
         *
         * @param choices      set of available preview sizes returned by {@link CameraDevice}.
         * @param previewSize  texture preview in-app composed
         * @return             optimal preview size available for the camera device
         */
        private Size chooseOptimalSize(Size[] choices, Size previewSize) {
            // Prefers the smallest size covering the viewport on both axes: for a 1920x1080
            // viewport, 1920x1080 and 2560x1440 both qualify and 1920x1080 wins by area. If none
            // covers it, the largest of the rest is used.
            List<Size> bigEnough = new ArrayList<>();
            List<Size> notBigEnough = new ArrayList<>();

            for (Size size : choices) {
                if (size.getWidth() >= previewSize.getWidth() && size.getHeight() >= previewSize.getHeight()) {
                    bigEnough.add(size);
                } else {
                    notBigEnough.add(size);
                }
            }

            if (bigEnough.size() > 0) return Collections.min(bigEnough, new CompareSizesByArea());
            if (notBigEnough.size() > 0) return Collections.max(notBigEnough, new CompareSizesByArea());
            // Every size lands in one of the two lists, so this is reached only for an empty
            // array, where indexing throws and connect's generic catch reports a camera error.
            return choices[0];
        }

        /**
         * Returns the current display rotation defined by the {@link Display#getRotation()}.
         *
         * @return rotation based on {@link Display#getRotation()}, the rotation might vary
         *         based on device specifications and configurations
         */
        private int getDisplayRotation() {
            //noinspection ConstantConditions
            return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }

        /**
         * The unchecked cast takes the type the caller assigns to, so a mismatch fails with
         * ClassCastException at the call site; a null service throws
         * UnsupportedOperationException, which connect's generic catch turns into a camera error.
         */
        private <T> T getSystemService(String systemService) {
            //noinspection unchecked
            T result = (T) appContext.getSystemService(systemService);
            if (null == result) {
                throw new UnsupportedOperationException("Service is not available.");
            }

            return result;
        }

        /**
         * Checks whether height and width can be swapped based upon the
         * orientation sensor.
         *
         * @param sensorOrientation orientation of the camera sensor in degrees
         * @return true if orientation of width and height needs to be swapped
         */
        private boolean isSwappedDimensionsRotation(int sensorOrientation) {
            // Dimensions swap when display and sensor disagree on portrait versus landscape: an
            // upright phone (ROTATION_0) with a 90-degree sensor gives true, ROTATION_90 with a
            // 90-degree sensor gives false. Sensor values not listed give false.
            switch (getDisplayRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        return true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180 || sensorOrientation == 360) {
                        return true;
                    }
                    break;
                default:
                    return false;
            }

            return false;
        }

        /**
         * Holds initializerLock from here until the session is configured or setup fails; every
         * early exit releases it, while a successful openCamera leaves it held for the device
         * callbacks to release.
         */
        @SuppressLint("ClickableViewAccessibility")
        void connect(TextureView textureView) {
            try {
                // Blocks while an earlier connect or disconnect still holds the permit; an
                // interruption reports an error without touching the camera.
                initializerLock.acquire();
            } catch (InterruptedException e) {
                AppLogger.error(LOG_CAT, "Camera lock control error.", e);
                notifyCameraError();
                return;
            }

            try {
                previewTextureView = textureView;
                // The listener shows the focus indicator on the first touch and forwards each
                // event with the builder, session and handler read at touch time, not captured
                // now.
                if (isTouchFocusEnabled() && cameraFocusInstrument != null) {
                    previewTextureView.setOnTouchListener((view, motionEvent) -> {
                        if (touchFocusIndicator.getVisibility() == View.GONE) {
                            touchFocusIndicator.setVisibility(View.VISIBLE);
                        }
                        cameraFocusInstrument.onTouchFocus(
                            view,
                            motionEvent,
                            previewRequestBuilder,
                            cameraCaptureSession,
                            cameraThreadHandler,
                            chars);
                        return true;
                    });
                }

                CameraManager manager = getSystemService(Context.CAMERA_SERVICE);
                // A null id means no usable camera, so the lock is released here because no device
                // callback will ever do it.
                String cameraId = CameraIdFinder.INSTANCE.findCameraId(manager);
                if (cameraId == null) {
                    initializerLock.release();
                    notifyCameraError();
                    return;
                }

                chars = manager.getCameraCharacteristics(cameraId);
                // A missing SENSOR_ORIENTATION falls back to 90 degrees.
                cameraOrientation = toInt(chars.get(CameraCharacteristics.SENSOR_ORIENTATION), DEGREES_90);

                // An absent mode list leaves continuous-picture focus off.
                int[] avf = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (avf != null) {
                    for (int focus: avf) {
                        if (focus == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            continuousPictureFocusMode = true;
                            break;
                        }
                    }
                }

                // Keeps the range with the highest lower bound: from [15,30], [30,30], [7,30] it
                // keeps [30,30], and on a tie the first seen stays because the test is strict.
                Range<Integer>[] chosenFpsModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (chosenFpsModes != null) {
                    for (Range<Integer> fpsRange: chosenFpsModes) {
                        if (fpsMode == null || fpsMode.getLower() < fpsRange.getLower()) {
                            fpsMode = fpsRange;
                        }
                    }
                }

                // Instruments see the characteristics before any size is chosen or the device is
                // opened.
                applyInstruments((instrument) -> instrument.onCreate(chars));

                // Puts the view size in sensor orientation: an upright 1080x1920 view with a
                // 90-degree sensor becomes 1920x1080 before it is matched against output sizes.
                Size viewportOutputSize = isSwappedDimensionsRotation(cameraOrientation)
                        ? new Size(previewTextureView.getHeight(), previewTextureView.getWidth())
                        : new Size(previewTextureView.getWidth(), previewTextureView.getHeight());

                // Fallback when the device has no stream configuration map: the oriented view size
                // is used as the buffer size.
                cameraDeviceOutputSize = viewportOutputSize;

                // query available sizes for current device & options configuration
                StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    cameraDeviceOutputSize = chooseOptimalSize(
                            map.getOutputSizes(SurfaceTexture.class),
                            viewportOutputSize);
                }

                // Created before openCamera so the device callbacks have a looper to run on.
                cameraThread = new HandlerThread(CAMERA_BACKGROUND_THREAD);
                cameraThread.start();
                cameraThreadHandler = new Handler(cameraThread.getLooper());

                // Opening is asynchronous: the lock stays held and is released later by
                // onConfigured, onConfigureFailed, the catch in onOpened, or onClosed.
                manager.openCamera(cameraId, this, cameraThreadHandler);
                return;
            } catch (SecurityException securityException) {
                // Thrown when the camera permission is missing at open time; both catches release
                // the lock and fall through to the error report below.
                initializerLock.release();
                AppLogger.error(LOG_CAT, "No permissions.", securityException);
            } catch (Exception e) {
                initializerLock.release();
                AppLogger.error(LOG_CAT, "Camera access error.", e);
            }

            // Reached only from a catch, since the success path returned above.
            notifyCameraError();
        }

        /**
         * Takes the permit so teardown waits for any setup in flight; closing the device leaves
         * the permit to onClosed, while with no device it is returned here directly.
         */
        void disconnect() {
            try {
                // wait for camera configuration close.
                initializerLock.acquire();
            } catch (InterruptedException e) {
                AppLogger.error(LOG_CAT, "Camera lock control error.", e);
            }

            previewTextureView = null;
            // Instruments are told before the session and device close.
            applyInstruments(CameraDeviceInstrument::onDestroy);

            // The session is closed before its device.
            if (null != cameraCaptureSession) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }

            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            } else {
                initializerLock.release();
            }

            if (null != cameraThread) {
                // quitSafely stops the looper after messages already due are handled, and join
                // waits for the thread to end before the handler fields are cleared.
                cameraThread.quitSafely();
                try {
                    cameraThread.join();
                } catch (InterruptedException e) {
                    AppLogger.error(LOG_CAT, "Error during camera background thread stop.", e);
                } finally {
                    cameraThread = null;
                    cameraThreadHandler = null;
                }
            }
        }

        /**
         * These accessors return null before the device opens and after disconnect.
         */
        public @Nullable
        CameraCaptureSession getCameraCaptureSession() {
            return cameraCaptureSession;
        }

        public @Nullable
        CameraDevice getCameraDevice() {
            return cameraDevice;
        }

        public int getCameraOrientation() {
            return cameraOrientation;
        }

        public @Nullable
        Handler getCameraThreadHandler() {
            return cameraThreadHandler;
        }

        /**
         * When several instruments are set, this holds the surface from the last one processed in
         * onOpened.
         */
        public  @Nullable
        Surface getInstrumentSurface() {
            return instrumentSurface;
        }

        public @Nullable
        CaptureRequest.Builder getPreviewRequestBuilder() {
            return previewRequestBuilder;
        }

        /**
         * Returns the permit taken by disconnect, or the one still held from connect when the
         * device closes during setup.
         */
        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            initializerLock.release();
        }

        /**
         * Closing the device leads to onClosed, which releases the lock; no error is reported for
         * a disconnect.
         */
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        /**
         * Same cleanup as onDisconnected, plus an error report that ends the host activity.
         */
        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            AppLogger.error(LOG_CAT, "Camera error. " + error);
            camera.close();
            cameraDevice = null;
            notifyCameraError();
        }

        /**
         * If disconnect already cleared the view, the new device is closed at once and onClosed
         * releases the lock. Otherwise it builds the preview surface plus one surface per
         * instrument, picks request targets by isSinglePreviewTargetSurface, and starts a session
         * on the camera thread.
         */
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            if (previewTextureView == null) {
                camera.close();
                return;
            }

            cameraDevice = camera;
            // We set up a CaptureRequest.Builder with the output Surface.
            int previewWidth = cameraDeviceOutputSize.getWidth();
            int previewHeight = cameraDeviceOutputSize.getHeight();
            // The texture buffer takes the chosen output size; the view matrix from
            // onUpdatePreviewTransformations maps it onto the view.
            SurfaceTexture texture = previewTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewWidth, previewHeight);

            // Every instrument surface becomes a session output regardless of
            // isSinglePreviewTargetSurface; that flag only decides which outputs the repeating
            // request fills.
            List<Surface> sfOuts = new ArrayList<>();
            Surface previewSurface = new Surface(texture);
            sfOuts.add(previewSurface);

            // resolve instruments outputs
            applyInstruments((instrument) -> {
                instrumentSurface = instrument.onBuildInstrumentSurface(
                        previewWidth,
                        previewHeight,
                        getCameraOrientation(),
                        cameraThreadHandler);

                sfOuts.add(instrumentSurface);
            });

            // create preview request builder
            try {
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                if (isSinglePreviewTargetSurface()) {
                    previewRequestBuilder.addTarget(previewSurface);
                } else {
                    for (Surface surface: sfOuts) {
                        previewRequestBuilder.addTarget(surface);
                    }
                }

                // Without continuous-picture support the template's default AF mode stays.
                if (continuousPictureFocusMode) {
                    previewRequestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }

                if (fpsMode != null) {
                    previewRequestBuilder.set(
                            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            fpsMode);
                }

                // Callbacks run on the camera thread; both outcomes release the lock held since
                // connect.
                cameraDevice.createCaptureSession(
                    sfOuts,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // Stored before the repeating request starts so the getters and the
                            // touch handler can reach it.
                            cameraCaptureSession = session;

                            // We build capture request.
                            CaptureRequest previewRequest = previewRequestBuilder.build();

                            try {
                                // The repeating preview carries no capture callback.
                                cameraCaptureSession.setRepeatingRequest(previewRequest, null, cameraThreadHandler);
                            } catch (CameraAccessException e) {
                                AppLogger.error(LOG_CAT, "Failed to setup capture request.", e);
                                notifyCameraError();
                            } finally {
                                initializerLock.release();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            try {
                                AppLogger.warning(LOG_CAT, "Failed to to configure capture request.");
                                notifyCameraError();
                            } finally {
                                initializerLock.release();
                            }
                        }
                    },
                    cameraThreadHandler);
            } catch (CameraAccessException e) {
                // Failure to build the request or start the session ends setup here, so the lock
                // is released in place of the session callbacks.
                initializerLock.release();
                AppLogger.error(LOG_CAT, "Failed to build camera capture.", e);
                notifyCameraError();
            }
        }

        /**
         * Does nothing until connect has set previewTextureView and cameraDeviceOutputSize. It runs
         * right after connect, before the device has opened. The first scale undoes the stretch of
         * the buffer to the view, the rotation follows the display, and the last uniform scale
         * fills the view.
         */
        void onUpdatePreviewTransformations() {
            if (previewTextureView == null || cameraDeviceOutputSize == null) {
                return;
            }
            // The view may not be in it's final state, but here we are grabbing the latest values.
            float hostViewWidth = previewTextureView.getWidth();
            float hostViewHeight = previewTextureView.getHeight();

            // apply texture transformation with an orientation default supported by the system service
            Matrix matrix = new Matrix();
            float centerX = hostViewWidth / 2.0f;
            float centerY = hostViewHeight / 2.0f;

            float sourceViewportWidth;
            float sourceViewportHeight;

            // For a 90 or 270 degree sensor the buffer is treated in view orientation: 1920x1080
            // becomes 1080x1920, so on a 1080x2340 view the first scale is 1.0 by about 0.82.
            switch (cameraOrientation) {
                case DEGREES_90:
                case DEGREES_270:
                    sourceViewportWidth = cameraDeviceOutputSize.getHeight();
                    sourceViewportHeight = cameraDeviceOutputSize.getWidth();
                    break;
                case DEGREES_180:
                case DEGREES_0:
                case DEGREES_360:
                default:
                    sourceViewportWidth = cameraDeviceOutputSize.getWidth();
                    sourceViewportHeight = cameraDeviceOutputSize.getHeight();
            }

            // scale the source preview to match portrait rendering requirements
            matrix.postScale(
                    sourceViewportWidth / hostViewWidth,
                    sourceViewportHeight / hostViewHeight,
                    centerX,
                    centerY);

            // scale arrangements to match current orientation
            int rotation = getDisplayRotation();
            // ROTATION_90 (1) rotates by 90*(1-2) = -90 degrees and ROTATION_270 (3) by +90;
            // ROTATION_0 needs no turn.
            switch (rotation) {
                case Surface.ROTATION_0:
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                    break;
                case Surface.ROTATION_180:
                    matrix.postRotate(180, centerX, centerY);
                    break;
            }

            // scale to match preview view port
            float previewViewportWidth;
            float previewViewportHeight;
            boolean hasSwappedDimensionsForRotation = isSwappedDimensionsRotation(cameraOrientation);
            if (hasSwappedDimensionsForRotation) {
                previewViewportWidth = cameraDeviceOutputSize.getHeight();
                previewViewportHeight = cameraDeviceOutputSize.getWidth();
            } else {
                previewViewportWidth = cameraDeviceOutputSize.getWidth();
                previewViewportHeight = cameraDeviceOutputSize.getHeight();
            }

            // Takes the larger ratio so the preview covers the whole view and overflow is cropped:
            // a 1920x1080 buffer swapped to 1080x1920 on a 1080x2340 view gives max(1.0, 1.21875)
            // = 1.21875.
            float scale = Math.max(
                    hostViewWidth / previewViewportWidth,
                    hostViewHeight / previewViewportHeight);

            matrix.postScale(
                    scale,
                    scale,
                    centerX,
                    centerY);

            previewTextureView.setTransform(matrix);

            // finalRotation * 90 turns the rotation index into degrees, e.g. ROTATION_270 (3)
            // becomes 270, passed to each instrument with the scale and view size used above.
            int finalRotation = rotation;
            applyInstruments((instrument) -> instrument.onPreviewAvailable(
                                getCameraOrientation(),
                                finalRotation * 90,
                                hasSwappedDimensionsForRotation,
                                scale,
                                hostViewWidth,
                                hostViewHeight));
        }

        /**
         * Called from onDetach; it only drops references, while the camera itself is closed by
         * disconnect in onPause.
         */
        void release() {
            appContext = null;
            previewTextureView = null;
            cameraInstruments = null;
        }

        /**
         * The list is kept as given; null disables all instrument callbacks.
         */
        void setCameraInstruments(List<CameraDeviceInstrument> cameraInstruments) {
            this.cameraInstruments = cameraInstruments;
        }

        void setTouchFocusInstrument(CameraFocusInstrument cameraFocusInstrument) {
            this.cameraFocusInstrument = cameraFocusInstrument;
        }
    }

    /**
     * Receives raw touch events with the live builder, session, handler and characteristics so it
     * can send focus captures itself.
     */
    protected interface CameraFocusInstrument {
        void onTouchFocus(
                View view,
                MotionEvent motionEvent,
                @NonNull CaptureRequest.Builder previewRequestBuilder,
                @NonNull CameraCaptureSession cameraCaptureSession,
                @NonNull Handler cameraThreadHandler,
                @NonNull CameraCharacteristics chars);
    }

    /**
     * Contract for obtaining an output surface for a camera session
     */
    public interface CameraDeviceInstrument {
        /**
         * Called from onOpened on the camera thread with the chosen buffer size and sensor
         * orientation; the returned surface becomes a session output.
         */
        Surface onBuildInstrumentSurface(
                int width,
                int height,
                int cameraOrientation,
                Handler cameraThreadHandler);

        /**
         * Called after each transform update with sensor orientation, display rotation in degrees,
         * whether dimensions are swapped, the fill scale and the view size.
         */
        void onPreviewAvailable(
                int cameraOrientation,
                int displayOrientation,
                boolean swappedDimensions,
                float scale,
                float viewportWidth,
                float viewportHeight);

        /**
         * Called from connect with the chosen camera's characteristics before the device is
         * opened.
         */
        void onCreate(@NonNull CameraCharacteristics characteristics);
        /**
         * Called from disconnect before the session and device are closed.
         */
        void onDestroy();
    }

    public static CameraPreviewFragment newInstance() {
        return new CameraPreviewFragment();
    }

    /**
     * One permit serializing camera setup and teardown across the UI and camera threads.
     */
    private final Semaphore initializerLock = new Semaphore(1);
    /**
     * Set after a tap queues its focus captures and cleared by any capture completion or failure;
     * while set, taps are ignored.
     */
    private final AtomicBoolean manualFocusEngaged = new AtomicBoolean(false);

    /**
     * Created in onAttach so it exists before onCreate hands it the instruments.
     */
    CameraDeviceService cameraDeviceManager;
    /**
     * Found in onViewCreated; onResume either opens the camera on it or waits for its texture.
     */
    TextureView previewTexture;
    private AlertDialog dialog;
    /**
     * Played on the focus indicator at each handled tap.
     */
    private Animation spinAndShrinkAnimation;
    /**
     * Hidden until the first touch, then moved to each tap point.
     */
    private ImageView touchFocusIndicator;
    /**
     * Unboxes a nullable characteristic, substituting nullValue when it is absent.
     */
    private static int toInt(Integer value, int nullValue) {
        return value != null ? value : nullValue;
    }

    /**
     * Throws NullPointerException with this message when the fragment has no context.
     */
    private Context getHostContext() {
        Context context = getContext();
        return Objects.requireNonNull(context, "In order to use this method the fragment must be attached to an activity.");
    }

    /**
     * Keeps a second permission dialog from stacking over one still showing.
     */
    private boolean hasNoDialogShown() {
        return dialog == null || !dialog.isShowing();
    }

    private CameraFocusInstrument onCreateTouchFocus() {
        return new FocusTouchInstrument();
    }

    /**
     * Safe to call from the camera thread: off the handler's looper it posts onCameraError,
     * otherwise runs it directly.
     */
    void notifyCameraError() {
        if (Looper.myLooper() != mainThreadHandler.getLooper()) {
            mainThreadHandler.post(this::onCameraError);
        } else {
            onCameraError();
        }
    }

    /**
     * A ScreenActivity host is asked to complete with the error message; any other host shows a
     * toast, sets RESULT_OK and finishes. Both skip a missing or finishing host.
     */
    private void onCameraError() {
        if (getActivity() instanceof ScreenActivity) {
            ScreenActivity hostActivity = (ScreenActivity) getActivity();
            if (hostActivity != null && !hostActivity.isFinishing()) {
                hostActivity.completeWithMessage(getString(R.string.camera_setcamerapreviewdisplayerrormessage));
            }
        } else {
            Activity hostActivity = getActivity();
            if (hostActivity != null && !hostActivity.isFinishing()) {
                Toast.makeText(getActivity(), R.string.camera_setcamerapreviewdisplayerrormessage, Toast.LENGTH_LONG).show();
                hostActivity.setResult(Activity.RESULT_OK);
                hostActivity.finish();
            }
        }
    }

    /**
     * Handles code 142, used by both requests in onResume. Anything but exactly one granted result
     * shows a non-cancelable dialog whose OK finishes the activity; a grant does nothing here,
     * leaving the opening to onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 142: {
                /* If request is cancelled, the result arrays are empty.
                 * NOTE: If user denies permissions & select 'Don't ask again' the result arrays are empty as well.
                 */
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    if (hasNoDialogShown()) {
                        dialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.permissions_dialogtitle)
                                .setMessage(R.string.permissions_deniedcamera)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> requireActivity().finish())
                                .setCancelable(false)
                                .create();
                        dialog.show();
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void closeCamera() {
        cameraDeviceManager.disconnect();
    }

    /**
     * The service takes the application context of the attaching context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        cameraDeviceManager = new CameraDeviceService(context);
    }

    /**
     * Subclass hooks run once per fragment instance; touch focus is wired only when
     * isTouchFocusEnabled returns true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CameraDeviceInstrument> cameraInstruments = onCreateInstruments();
        cameraDeviceManager.setCameraInstruments(cameraInstruments);
        if (isTouchFocusEnabled()) {
            cameraDeviceManager.setTouchFocusInstrument(onCreateTouchFocus());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camerapreview, container, false);
    }

    /**
     * Dismisses any permission dialog still showing before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Drops the service's context, view and instrument references.
     */
    @Override
    public void onDetach() {
        cameraDeviceManager.release();
        super.onDetach();
    }

    /**
     * The device is released whenever the fragment pauses and reopened by onResume.
     */
    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    /**
     * Recomputes the texture transform; called after connect and whenever the texture size
     * changes.
     */
    void onPreviewAvailable() {
        cameraDeviceManager.onUpdatePreviewTransformations();
    }

    /**
     * Without the permission, shows a rationale dialog when one is due, with its message chosen by
     * host type, or requests the permission directly; nothing happens while another dialog is
     * showing. With it, the camera opens now if the texture exists, otherwise once
     * onSurfaceTextureAvailable fires.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getHostContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
            if (hasNoDialogShown()) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setTitle(R.string.permissions_dialogtitle);
                    int message = (getActivity() instanceof ScanEligibleActivity)
                            ? R.string.permissions_rationalescaneligible
                            : R.string.permissions_rationalecamera;
                    dialog = builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(CAMERA_PERMISSION, 142))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> requireActivity().finish())
                            .setCancelable(false)
                            .create();
                    dialog.show();
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(CAMERA_PERMISSION, 142);
                }
            }
        } else {
            if (previewTexture.isAvailable()) {
                openCamera();
            } else {
                previewTexture.setSurfaceTextureListener(this);
            }
        }
    }

    /**
     * Also reached from the texture callback, so the permission is checked again; connect returns
     * before the device is open, and the transform is computed right after with the view's current
     * size.
     */
    @SuppressWarnings("MissingPermission")
    private void openCamera() {
        // final permission check before connecting
        if (ContextCompat.checkSelfPermission(getHostContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }

        cameraDeviceManager.connect(previewTexture);
        onPreviewAvailable();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    /**
     * Layout or rotation changes re-run the transform with the new view size.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        onPreviewAvailable();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Looks up the views and loads the focus animation before onResume can open the camera on
     * them.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.previewTexture = view.findViewById(R.id.textureview_camerapreview);
        this.touchFocusIndicator = view.findViewById(R.id.imageview_camera_focus);
        this.spinAndShrinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.camera_rotateandshrink);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Subclass hook; the null default means no extra outputs.
     */
    @Nullable
    List<CameraDeviceInstrument> onCreateInstruments() {
        return null;
    }

    /**
     * True by default, so only the preview surface receives the repeating request; returning false
     * makes it fill instrument surfaces too.
     */
    boolean isSinglePreviewTargetSurface() {
        return true;
    }

    /**
     * False by default, which leaves the texture without a touch listener.
     */
    boolean isTouchFocusEnabled() {
        return false;
    }

    @Override
    public String getAnalyticsScreenKey() {
        return "ViewImage";
    }

    /**
     * Runs one focus cycle per tap: stop the preview, send a cancel capture with AF off, then a
     * tagged start-trigger capture with AF auto and, where supported, a region around the tap. The
     * tagged capture's completion clears the trigger and restarts the repeating preview from the
     * same builder, which keeps AF auto and the region afterwards.
     */
    private class FocusTouchInstrument implements CameraFocusInstrument {

        @Override
        public void onTouchFocus(View view, MotionEvent motionEvent, @NonNull CaptureRequest.Builder previewRequestBuilder, @NonNull CameraCaptureSession cameraCaptureSession, @NonNull Handler cameraThreadHandler, @NonNull CameraCharacteristics chars) {
            // Only ACTION_DOWN is handled; other actions are consumed by the listener with no
            // effect.
            int action = motionEvent.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Taps arriving while the flag from an earlier tap is still set are dropped.
                    if (manualFocusEngaged.get()) {
                        Log.d(LOG_CAT, "Manual focus already engaged");
                        return;
                    }

                    try {
                        // Without the active array size no region can be computed, so the tap does
                        // nothing.
                        Rect sensorArraySize = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        if (sensorArraySize == null) {
                            return;
                        }

                        //TODO: here I just flip x,y, but this needs to correspond with the sensor orientation (via SENSOR_ORIENTATION)
                        final int xCoordinate = (int) (motionEvent.getX() / (float) view.getWidth() * sensorArraySize.height());
                        final int yCoordinate = (int) (motionEvent.getY() / (float) view.getHeight() * sensorArraySize.width());
                        final int halfTouchWidth = FOCUS_TOUCH_AREA / 2;
                        // The square starts 50 pixels before each coordinate, clamped at zero, so
                        // the example above yields a 100x100 region at (1950, 1450) with weight
                        // one below the maximum.
                        MeteringRectangle focusAreaTouch = new MeteringRectangle(Math.max(yCoordinate - halfTouchWidth, 0),
                                Math.max(xCoordinate - halfTouchWidth, 0),
                                FOCUS_TOUCH_AREA,
                                FOCUS_TOUCH_AREA,
                                MeteringRectangle.METERING_WEIGHT_MAX - 1);

                        // Centers the indicator on the touch point; the cast requires the
                        // indicator to sit in a RelativeLayout.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) touchFocusIndicator.getLayoutParams();
                        layoutParams.leftMargin = (int) motionEvent.getX() - touchFocusIndicator.getWidth()/2;
                        layoutParams.topMargin = (int) motionEvent.getY() - touchFocusIndicator.getHeight()/2;
                        touchFocusIndicator.setLayoutParams(layoutParams);
                        touchFocusIndicator.bringToFront();
                        touchFocusIndicator.startAnimation(spinAndShrinkAnimation);

                        CameraCaptureSession.CaptureCallback captureCallbackHandler = new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                                // Only the tagged capture restarts the preview, with the trigger
                                // removed so the repeating request does not start a new focus scan
                                // each frame.
                                if (request.getTag() == FOCUS_TAG) {
                                    //the focus trigger is only needed once: after it has completed the trigger
                                    try {
                                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                                        cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraThreadHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Any completion, tagged or not, clears the flag.
                                manualFocusEngaged.set(false);
                            }

                            @Override
                            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                                super.onCaptureFailed(session, request, failure);
                                Log.e(LOG_CAT, "Manual AF failure: " + failure);
                                manualFocusEngaged.set(false);
                            }
                        };

                        // first stop the existing repeating request
                        cameraCaptureSession.stopRepeating();

                        // cancel any existing AF trigger (repeated touches, etc.)
                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        // The cancel capture is built with AF off, before the region and the start
                        // trigger are set.
                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CameraMetadata.CONTROL_AF_MODE_OFF);

                        // Uses the same callback, so its completion also clears
                        // manualFocusEngaged.
                        cameraCaptureSession.capture(previewRequestBuilder.build(), captureCallbackHandler, cameraThreadHandler);

                        // set focus area (when feature available)
                        if (isMeteringAreaAFSupported(chars)) {
                            // Without AF region support only the region is skipped; the trigger
                            // still runs.
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusAreaTouch});
                        }

                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_MODE,
                                CameraMetadata.CONTROL_MODE_AUTO);
                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CameraMetadata.CONTROL_AF_MODE_AUTO);

                        //then we ask for a single request (not repeating!)
                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_START);
                        // The tag stays on the builder, so the repeating request rebuilt after
                        // focus carries it too.
                        previewRequestBuilder.setTag(FOCUS_TAG); //we'll capture this later for resuming the preview

                        // then we issue a trigger
                        cameraCaptureSession.capture(previewRequestBuilder.build(), captureCallbackHandler, cameraThreadHandler);

                        // Keeps further taps out until a capture callback clears it.
                        manualFocusEngaged.set(true);
                    } catch (CameraAccessException e) {
                        // Any access failure during the sequence is reported as a camera error
                        // that ends the host activity.
                        notifyCameraError();
                    }
                    return;
            }
        }

        /**
         * An absent CONTROL_MAX_REGIONS_AF counts as zero regions, meaning no support.
         */
        private boolean isMeteringAreaAFSupported(@NonNull CameraCharacteristics chars) {
            return toInt(chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF), 0) > 0;
        }
    }
}
