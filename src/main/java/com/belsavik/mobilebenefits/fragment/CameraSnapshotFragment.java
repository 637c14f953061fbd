/*
 * Runs a still-photo capture flow on top of the camera preview that CameraPreviewFragment manages.
 * A press of the capture button moves a MODE state machine from preview through focus lock and
 * still capture, and captureCallback advances it as each camera request completes. SnapShotService
 * forwards each step to a SnapShotDeviceInstrument that builds the camera2 requests. The JPEG
 * arrives through an ImageReader owned by CameraDeviceInstrument, is written to a path built from
 * the EXTRA_OUTPUT Uri, and is tagged with the EXIF orientation that DeviceRotationListener keeps
 * current. Accept finishes the activity with RESULT_OK; decline deletes the file and restarts the
 * preview.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.rki.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import images.ImageUtils;
import paths.PathUtils;
import app.intents.FeatureFlags;
import app.intents.FileUtils;

/**
 * The capture state lives in mode and isTakingPicture, which are written both from UI clicks and
 * from callbacks on the camera thread handler.
 */
public class CameraSnapshotFragment extends CameraPreviewFragment implements View.OnClickListener {

    /**
     * Steps of one capture: camera_preview, then locked_focus once the AF trigger is sent, then
     * camera_capture for the still request, then camera_review once the photo is saved; decline
     * goes through unlocked_focus back to camera_preview.
     */
    private enum MODE {
        camera_preview, camera_capture, camera_review, locked_focus, unlocked_focus
    }
    private MODE mode = MODE.camera_preview;

    /**
     * EXIF orientation value for the next saved JPEG; DeviceRotationListener sets it, and it stays
     * 0 until that listener first reports a bucketed orientation.
     */
    private int exifOrientation;
    /**
     * Target taken from the EXTRA_OUTPUT argument; it is null when create got no Uri, and then
     * every capture ends in the save error dialog.
     */
    private Uri saveLocationUri;
    private SnapShotService snapShotManager;
    private FrameLayout captureButton;
    private FrameLayout reviewAcceptButton;
    private FrameLayout reviewDeclineButton;
    private ImageView reviewImageView;
    private OrientationEventListener orientationListener;
    private ImageView captureButtonIcon;
    private ImageView reviewAcceptButtonIcon;
    private ImageView reviewDeclineButtonIcon;

    /**
     * Blocks repeated capture clicks from the first press until the flow returns to
     * camera_preview.
     */
    private boolean isTakingPicture;
    /**
     * Last orientation bucket, 0 to 3; it starts at -1 so the first bucketed reading always
     * differs and rotates the icons.
     */
    private int deviceRotation = -1;

    /**
     * Sets mode before sending the step's camera request, so the captureCallback result for that
     * request already sees the new mode. camera_review only records the state; the image listener
     * shows the review UI.
     */
    private void changeMode(MODE mode) {
        this.mode = mode;
        switch (mode) {
            case camera_preview:
                isTakingPicture = false;
                showCameraPreview();
                break;
            case camera_capture:
                snapShotManager.capturePicture();
                break;
            case camera_review:
                break;
            case locked_focus:
                snapShotManager.lockFocus();
                break;
            case unlocked_focus:
                snapShotManager.unlockFocus();
                break;
            default:
                this.mode = MODE.camera_preview;
                break;
        }
    }
    /**
     * Passes the target Uri as EXTRA_OUTPUT; with a null Uri no arguments are set and
     * saveLocationUri stays null.
     */
    public static CameraSnapshotFragment create(Uri uri) {
        CameraSnapshotFragment fragment = new CameraSnapshotFragment();
        if (uri != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(MediaStore.EXTRA_OUTPUT, uri);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    private SnapShotDeviceInstrument onCreateSnapShotInstrument() {
        return new SnapShotInstrument();
    }

    /**
     * Posted to the preview view's queue so callers on the camera thread can switch the UI; it
     * clears the review bitmap and moves accessibility focus back to the preview.
     */
    private void showCameraPreview() {
        previewTexture.post(() -> {
            reviewImageView.setImageBitmap(null);
            previewTexture.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.VISIBLE);
            reviewImageView.setVisibility(View.GONE);
            reviewAcceptButton.setVisibility(View.GONE);
            reviewDeclineButton.setVisibility(View.GONE);
            previewTexture.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    /**
     * The dialog cannot be cancelled, and OK finishes the activity. Nothing is shown once the
     * fragment has no activity.
     */
    private void showError(String message) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.all_titleerror);
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish());
            builder.show();
        }
    }

    /**
     * Decodes the JPEG on the UI thread and rotates only the displayed bitmap by the camera sensor
     * orientation; the saved file keeps its pixels and carries its orientation in the EXIF tag.
     */
    private void showPhotoReview(final byte[] image) {
        reviewImageView.post(() -> {
            final Bitmap bitmap = ImageUtils.decodeByteArray(image);
            int rotation = cameraDeviceManager.getCameraOrientation();
            Bitmap bitmapAdjusted = ImageUtils.rotateBitmap(bitmap, rotation);
            reviewImageView.setImageBitmap(bitmapAdjusted);
            previewTexture.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            reviewImageView.setVisibility(View.VISIBLE);
            reviewAcceptButton.setVisibility(View.VISIBLE);
            reviewDeclineButton.setVisibility(View.VISIBLE);
            reviewImageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    /**
     * Repeats the orientation lock from onCreate, then reads the save target from the arguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) return;
        if (getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getBoolean(R.bool.landscape_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (getArguments() != null && getArguments().containsKey(MediaStore.EXTRA_OUTPUT)) {
            saveLocationUri = getArguments().getParcelable(MediaStore.EXTRA_OUTPUT);
        }
    }

    /**
     * The service wraps the base class's cameraDeviceManager with the still-capture instrument
     * until onDetach releases it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        snapShotManager = new SnapShotService(cameraDeviceManager);
        snapShotManager.setSnapShotInstrument(onCreateSnapShotInstrument());
    }

    /**
     * Capture starts the chain only from camera_preview, and accept and decline act only in
     * camera_review, so clicks during focus or capture are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imagebutton_camera_capture:
                if (mode == MODE.camera_preview && !isTakingPicture) {
                    isTakingPicture = true;
                    changeMode(MODE.locked_focus);
                }
                break;
            case R.id.imagebutton_camera_accept:
                if (mode == MODE.camera_review) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }
                break;
            case R.id.imagebutton_camera_decline:
                if (mode == MODE.camera_review) {
                    FileUtils fileUtility = FileUtils.getInstance(getActivity());
                    // Removes the file at the Uri's own path, then unlocks focus; the completed
                    // unlock request returns the flow to camera_preview.
                    fileUtility.delete(new File(saveLocationUri.getPath()));
                    changeMode(MODE.unlocked_focus);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) return;
        if (getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getBoolean(R.bool.landscape_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The base class builds a camera output surface from each instrument; here the only one is the
     * JPEG ImageReader.
     */
    @Override
    protected List<CameraPreviewFragment.CameraDeviceInstrument> onCreateInstruments() {
        List<CameraPreviewFragment.CameraDeviceInstrument> instruments = new ArrayList<>();
        instruments.add(new CameraDeviceInstrument());
        return instruments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_snapshot, container, false);
        captureButton = view.findViewById(R.id.imagebutton_camera_capture);
        captureButtonIcon = view.findViewById(R.id.imageview_camera_capture);
        captureButton.setOnClickListener(this);
        reviewAcceptButton = view.findViewById(R.id.imagebutton_camera_accept);
        reviewAcceptButtonIcon = view.findViewById(R.id.imageview_camera_accept);
        reviewAcceptButton.setOnClickListener(this);
        reviewDeclineButton = view.findViewById(R.id.imagebutton_camera_decline);
        reviewDeclineButtonIcon = view.findViewById(R.id.imageview_camera_decline);
        reviewDeclineButton.setOnClickListener(this);
        reviewImageView = view.findViewById(R.id.imageview_camera_review);
        // Created here, but it only listens between onResume and onPause.
        orientationListener = new DeviceRotationListener(getActivity());
        return view;
    }

    @Override
    public void onDetach() {
        // After release every service call is a no-op, because its instrument is null.
        snapShotManager.release();
        snapShotManager = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        orientationListener.disable();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();
    }

    @Override
    protected boolean isTouchFocusEnabled() {
        return true;
    }

    /**
     * Owns the JPEG ImageReader that receives still captures and saves each image.
     */
    private class CameraDeviceInstrument implements CameraPreviewFragment.CameraDeviceInstrument {

        /**
         * Largest allowed JPEG size chosen in onCreate; when the camera reports no stream map it
         * stays null until the first surface build, which then fixes the requested size for every
         * later rebuild.
         */
        private Size jpegSize = null;
        private ImageReader imageReader;

        private void closeReader() {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        }

        /**
         * Recreates the ImageReader at jpegSize, holding at most 2 images, and returns its surface
         * as the still-capture target.
         */
        @Override
        public Surface onBuildInstrumentSurface(int instrumentWidth, int instrumentHeight, int format, Handler cameraThreadHandler) {
            if (jpegSize == null) {
                jpegSize = new Size(instrumentWidth, instrumentHeight);
            }
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            // The listener runs on the camera thread and posts its work there again. It copies
            // plane 0, which holds the whole JPEG, writes it, and only after a successful write
            // switches to review and sets the EXIF tag on the saved file.
            imageReader.setOnImageAvailableListener(onAndroidReader -> cameraThreadHandler.post(() -> {
                Image image = onAndroidReader.acquireLatestImage();
                if (image != null) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    // The output path is built from the Uri's path with the JPEG MIME type; with
                    // no Uri there is no path, and the error dialog follows.
                    String filePath = saveLocationUri != null ? PathUtils.buildFilePath(saveLocationUri.getPath(), "image/jpeg") : null;
                    if (filePath != null && FileUtils.writeBytes(new File(filePath), bytes)) {
                        changeMode(MODE.camera_review);
                        showPhotoReview(bytes);
                        try {
                            ExifInterface exif = new ExifInterface(filePath);
                            // exifOrientation is read when the image arrives, so it reflects the
                            // device position at save time, not at the button press.
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
                            exif.saveAttributes();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showError(getString(R.string.camera_saveimageerrormessage));
                    }
                    // Closing returns the buffer to the reader, which can hold at most 2 images at
                    // once.
                    image.close();
                }
            }), cameraThreadHandler);
            return imageReader.getSurface();
        }

        /**
         * Picks the largest JPEG output size, by CompareSizesByArea, whose width and height both
         * fit within FLAG_MAX_JPEG_SIZE. With a limit of 4000, for example, 4032x3024 is skipped
         * and 4000x3000 can win. At least one size must fit, since Collections.max throws
         * NoSuchElementException on an empty list.
         */
        @Override
        public void onCreate(CameraCharacteristics cameraCharacteristics) {
            StreamConfigurationMap mapStream = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (mapStream != null) {
                List<Size> validSizes = new ArrayList<>();
                Size[] sizes = mapStream.getOutputSizes(ImageFormat.JPEG);
                int maxSize = FeatureFlags.getInstance().getInt(FeatureFlags.FLAG_MAX_JPEG_SIZE);
                for (Size size : sizes) {
                    if (size.getWidth() <= maxSize && size.getHeight() <= maxSize) {
                        validSizes.add(size);
                    }
                }
                jpegSize = Collections.max(validSizes, new CompareSizesByArea());
            }
        }

        /**
         * Closes the reader and drops the reference so a later build starts fresh.
         */
        @Override
        public void onDestroy() {
            closeReader();
        }

        @Override
        public void onPreviewAvailable(int textureViewWidth, int textureViewHeight, boolean isOrientationPortrait, float scaleWidth, float scaleHeight, float ratio) {}
    }

    /**
     * Maps the raw device orientation to one of four buckets with 30-degree dead zones between
     * them. A reading in a dead zone, or ORIENTATION_UNKNOWN (-1, which fails the lower bound of
     * every range), leaves the bucket, icon angle and EXIF value unchanged.
     */
    private class DeviceRotationListener extends OrientationEventListener {

        DeviceRotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            final Activity activity = getActivity();
            if (activity == null) return;
            final int previousRotation = deviceRotation;
            // The icon angle starts from the negated display rotation in degrees and is offset per
            // bucket. Example: with the display at ROTATION_0, a reading of 90 gives bucket 1 and
            // an angle of -90; with a sensor orientation of 90, the EXIF angle is (90 + 90) % 360
            // = 180, which maps to ORIENTATION_ROTATE_180.
            float rotation = -(activity.getWindowManager().getDefaultDisplay().getRotation() * 90);
            if (orientation != ORIENTATION_UNKNOWN && (orientation >= 330 || orientation < 30)) {
                deviceRotation = 0;
                exifOrientation = getExifOrientation(cameraDeviceManager.getCameraOrientation());
            } else if (orientation >= 60 && orientation < 120) {
                rotation -= 90;
                deviceRotation = 1;
                exifOrientation = getExifOrientation((cameraDeviceManager.getCameraOrientation() + 90) % 360);
            } else if (orientation >= 150 && orientation < 210) {
                deviceRotation = 2;
                rotation += 180;
                exifOrientation = getExifOrientation((cameraDeviceManager.getCameraOrientation() + 180) % 360);
            } else if (orientation >= 240 && orientation < 300) {
                deviceRotation = 3;
                rotation += 90;
                exifOrientation = getExifOrientation((cameraDeviceManager.getCameraOrientation() + 270) % 360);
            }
            // Icons animate only when the bucket changes, not on every sensor reading.
            if (deviceRotation != previousRotation) {
                int animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                for (View button : new View[]{captureButtonIcon, reviewAcceptButtonIcon, reviewDeclineButtonIcon}) {
                    button.animate().rotation(rotation).setDuration(animationDuration).setInterpolator(interpolator).start();
                }
            }
        }

        private int getExifOrientation(int angle) {
            // Maps a rotation angle to its EXIF orientation tag; the saved image is rotated through
            // EXIF metadata rather than through its pixels.
            int exifOrientation = 0;
            // Any other angle leaves 0, which ExifInterface defines as ORIENTATION_UNDEFINED.
            if (angle == 0) exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            else if (angle == 90) exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            else if (angle == 180) exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            else if (angle == 270) exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            return exifOrientation;
        }
    }


    /**
     * Builds the camera2 requests for each capture step and keeps no state; SnapShotService
     * supplies every input.
     */
    private static class SnapShotInstrument implements SnapShotDeviceInstrument {

        /**
         * Stops the repeating preview and sends one still capture aimed only at the JPEG reader,
         * with continuous-picture autofocus. Only unlockFocus starts the preview again.
         */
        @Override
        public void capturePicture(CameraDevice cameraDevice, Surface instrumentSurface, CameraCaptureSession cameraCaptureSession, CameraCaptureSession.CaptureCallback captureCallback, Handler cameraThreadHandler) throws CameraAccessException {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(instrumentSurface);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraCaptureSession.stopRepeating();
            cameraCaptureSession.capture(captureBuilder.build(), captureCallback, cameraThreadHandler);
        }

        /**
         * Sets the AF start trigger on the shared preview builder and sends it once; the trigger
         * stays in that builder until unlockFocus changes it. When this request completes,
         * locked_focus moves to camera_capture.
         */
        @Override
        public void lockFocus(CaptureRequest.Builder previewRequestBuilder, CameraCaptureSession cameraCaptureSession, CameraCaptureSession.CaptureCallback captureCallback, Handler cameraThreadHandler) throws CameraAccessException {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            cameraCaptureSession.capture(previewRequestBuilder.build(), captureCallback, cameraThreadHandler);
        }

        @Override
        public void unlockFocus(CaptureRequest.Builder previewRequestBuilder, CameraCaptureSession cameraCaptureSession, CameraCaptureSession.CaptureCallback captureCallback, Handler cameraThreadHandler) throws CameraAccessException {
            // The cancel goes out once without a callback. The request, with the trigger set back
            // to idle, then becomes the repeating preview, whose results go to captureCallback.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            CaptureRequest previewRequest = previewRequestBuilder.build();
            cameraCaptureSession.capture(previewRequest, null, cameraThreadHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, cameraThreadHandler);
        }
    }

    /**
     * Runs on the camera thread handler. A completed request in locked_focus starts the still
     * capture, and one in unlocked_focus returns to camera_preview. Other modes ignore
     * completions, so the restarted repeating preview triggers nothing. Any failed request is
     * reported through notifyCameraError.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            switch (mode) {
                case camera_capture:
                case camera_preview:
                case camera_review:
                    break;
                case locked_focus:
                    changeMode(MODE.camera_capture);
                    break;
                default:
                    changeMode(MODE.camera_preview);
                    break;
            }
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            notifyCameraError();
        }
    };

    /**
     * SnapShotService supplies the device, session, surface and handler from cameraDeviceManager;
     * implementations build and send the requests.
     */
    protected interface SnapShotDeviceInstrument {

        void capturePicture(CameraDevice cameraDevice, Surface instrumentSurface, CameraCaptureSession cameraCaptureSession, CameraCaptureSession.CaptureCallback captureCallback, Handler cameraThreadHandler) throws CameraAccessException;

        void lockFocus(CaptureRequest.Builder previewRequestBuilder, CameraCaptureSession cameraCaptureSession, CameraCaptureSession.CaptureCallback captureCallback, Handler cameraThreadHandler) throws CameraAccessException;

        void unlockFocus(CaptureRequest.Builder previewRequestBuilder, CameraCaptureSession cameraCaptureSession, CameraCaptureSession.CaptureCallback captureCallback, Handler cameraThreadHandler) throws CameraAccessException;
    }

    /**
     * Forwards each capture step to the instrument with the current session state. Every step is
     * skipped while no instrument is set, and a CameraAccessException is logged and reported as a
     * camera error.
     */
    protected class SnapShotService {

        private static final String LOG_CAT = "SnapShotService";
        private CameraPreviewFragment.CameraDeviceService cameraDeviceManager;
        private SnapShotDeviceInstrument snapShotInstrument;

        private SnapShotService(CameraPreviewFragment.CameraDeviceService cameraDeviceManager) {
            this.cameraDeviceManager = cameraDeviceManager;
        }

        void capturePicture() {
            if (snapShotInstrument != null) {
                try {
                    snapShotInstrument.capturePicture(cameraDeviceManager.getCameraDevice(), cameraDeviceManager.getInstrumentSurface(), cameraDeviceManager.getCameraCaptureSession(), captureCallback, cameraDeviceManager.getCameraThreadHandler());
                } catch (final CameraAccessException e) {
                    AppLogger.error(LOG_CAT, "Failed to capture picture.", e);
                    notifyCameraError();
                }
            }
        }

        void lockFocus() {
            if (snapShotInstrument != null) {
                try {
                    snapShotInstrument.lockFocus(cameraDeviceManager.getPreviewRequestBuilder(), cameraDeviceManager.getCameraCaptureSession(), captureCallback, cameraDeviceManager.getCameraThreadHandler());
                } catch (final CameraAccessException e) {
                    AppLogger.error(LOG_CAT, "Failed to lock focus.", e);
                    notifyCameraError();
                }
            }
        }

        /**
         * Drops both references; because the instrument becomes null, later calls return early
         * instead of reaching the null manager.
         */
        void release() {
            cameraDeviceManager = null;
            if (snapShotInstrument != null) {
                snapShotInstrument = null;
            }
        }

        void setSnapShotInstrument(SnapShotDeviceInstrument snapShotInstrument) {
            this.snapShotInstrument = snapShotInstrument;
        }

        void unlockFocus() {
            if (snapShotInstrument != null) {
                try {
                    snapShotInstrument.unlockFocus(cameraDeviceManager.getPreviewRequestBuilder(), cameraDeviceManager.getCameraCaptureSession(), captureCallback, cameraDeviceManager.getCameraThreadHandler());
                } catch (final CameraAccessException e) {
                    AppLogger.error(LOG_CAT, "Failed to unlock focus.", e);
                    notifyCameraError();
                }
            }
        }
    }
}
