package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.CameraSnapshotFragment;
import com.belsavik.mobilebenefits.rki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.intents.FileUtils;
import app.intents.IntentFactory;
import testsupport.DemoSession;

/** Issue 14 (J6): a still capture's JPEG through the snapshot screen, accepted into the caller's file or declined. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureTest.JpegImageReader.class)
public class CameraCaptureTest {

    /** The JPEG the camera "captures": the next image the reader hands out. */
    static byte[] captured;

    /** Robolectric's reader, whose acquired image holds {@link #captured} in its one plane as a JPEG reader's does. */
    @Implements(ImageReader.class)
    public static class JpegImageReader extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            return new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                @Override public int getWidth() { return 8; }
                @Override public int getHeight() { return 8; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() { }
                @Override public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(captured); }
                    }};
                }
            };
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final File output = FileUtils.getInstance(context).createTempFile();

    /** The receipt's "camera" choice: the JPEG shown for review, accepted, lands in the output file with RESULT_OK. */
    @Test
    public void anAcceptedCaptureLandsInTheOutputFile() throws Exception {
        CameraActivity camera = captureJpeg();
        camera.findViewById(R.id.imagebutton_camera_accept).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The file is the captured JPEG, tagged with its EXIF orientation.
        assertNotNull(exifOrientation());
        byte[] saved = Files.readAllBytes(output.toPath());
        assertEquals(0xFFD8, ((saved[0] & 0xFF) << 8) | (saved[1] & 0xFF));
        Bitmap photo = BitmapFactory.decodeFile(output.getPath());
        assertEquals(8, photo.getWidth());
        int pixel = photo.getPixel(4, 4);
        assertEquals(0x33, Color.red(pixel), 8);
        assertEquals(0x66, Color.green(pixel), 8);
        assertEquals(0x99, Color.blue(pixel), 8);
    }

    /** Declining deletes the captured file and, once the unlocked preview reports, shows the preview again. */
    @Test
    public void aDeclinedCaptureIsDeleted() throws Exception {
        CameraActivity camera = captureJpeg();
        camera.findViewById(R.id.imagebutton_camera_decline).performClick();
        assertFalse(output.exists());
        assertFalse(camera.isFinishing());
        // The repeating preview restarted by the unlock reports its first result (Robolectric's session reports none).
        Fragment fragment = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Object service = ReflectionHelpers.getField(fragment, "cameraDeviceManager");
        CameraCaptureSession session = ReflectionHelpers.getField(service, "cameraCaptureSession");
        CaptureRequest preview = ReflectionHelpers.<CaptureRequest.Builder>getField(service, "previewRequestBuilder").build();
        ReflectionHelpers.<CameraCaptureSession.CaptureCallback>getField(fragment, "captureCallback").onCaptureCompleted(session, preview, null);
        DemoSession.idleUntil(() -> camera.findViewById(R.id.textureview_camerapreview).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.imagebutton_camera_capture).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.imagebutton_camera_accept).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.imageview_camera_review).getVisibility());
    }

    private String exifOrientation() {
        try {
            return new ExifInterface(output.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Opens the camera screen as ScreenActivity does, the camera allowed and open, and lets the JPEG reach its surface. */
    private CameraActivity captureJpeg() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        captured = jpeg.toByteArray();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, IntentFactory.createCameraIntent(context, output)).setup().get();
        Fragment fragment = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof CameraSnapshotFragment);
        TextureView texture = camera.findViewById(R.id.textureview_camerapreview);
        texture.setSurfaceTexture(new SurfaceTexture(0));
        ((TextureView.SurfaceTextureListener) fragment).onSurfaceTextureAvailable(texture.getSurfaceTexture(), 640, 480);
        Object service = ReflectionHelpers.getField(fragment, "cameraDeviceManager");
        DemoSession.idleUntil(() -> ReflectionHelpers.getField(service, "cameraCaptureSession") != null);

        Surface jpegSurface = ReflectionHelpers.getField(service, "instrumentSurface");
        jpegSurface.unlockCanvasAndPost(jpegSurface.lockCanvas(null));
        DemoSession.idleUntil(() -> camera.findViewById(R.id.imagebutton_camera_accept).getVisibility() == View.VISIBLE);
        // After showing the review, the camera thread tags the file with its EXIF orientation (rewriting it); a task
        // queued behind that one runs once the file is whole, as it is long before a user's tap.
        CountDownLatch tagged = new CountDownLatch(1);
        ReflectionHelpers.<Handler>getField(service, "cameraThreadHandler").post(tagged::countDown);
        assertTrue(tagged.await(20, TimeUnit.SECONDS));
        return camera;
    }
}
