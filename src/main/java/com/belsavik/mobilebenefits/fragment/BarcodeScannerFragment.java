/*
 * Scans barcodes from the camera preview and hands the first acceptable value to the host
 * activity. An inner camera instrument supplies an ImageReader surface; each YUV frame is cropped
 * to the on-screen target area, repacked into an NV21-typed buffer and passed to a BarcodeDetector
 * on the thread of the handler given with the surface. When the preview becomes available the
 * fragment measures the target view relative to the view's center, and the instrument scales that
 * rect and shares it with the frame listener through an AtomicReference. A hit is posted to
 * mainThreadHandler, where a color and scale animation plays before the activity's
 * BarcodeScannerListener is called, and isProcessing suppresses further hits until then. The
 * instrument is created in onAttach and released in onDetach.
 */
package com.belsavik.mobilebenefits.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.view.BarcodeTargetView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class BarcodeScannerFragment extends CameraPreviewFragment
{
    /**
     * Feeds the accelerate-decelerate curve into a half-cycle sine, so the fraction rises from 0
     * to 1 at the midpoint and falls back to 0, and the scale animation shrinks the target and
     * returns it to its start size. Example: input 0.5 gives 0.5, then sin(π·0.5) = 1.
     */
    private static class AccelerateDecelerateCycleInterpolator implements TimeInterpolator
    {
        private final TimeInterpolator accelerator = new AccelerateDecelerateInterpolator();
        private final TimeInterpolator cycle = new CycleInterpolator(0.5F);
        @Override
        public float getInterpolation(float input)
        {
            return cycle.getInterpolation(accelerator.getInterpolation(input));
        }
    }

    /**
     * Camera instrument that owns the detector, the ImageReader and a reusable byte buffer; after
     * release the detector field is null, so no frames may be processed afterwards.
     */
    private class BarcodeScannerCameraDeviceInstrument implements CameraDeviceInstrument
    {
        private Context appContext;
        private BarcodeDetector barcodeDetector;
        private ImageReader imageReader;
        private byte[] readerBuffer;
        /**
         * Written by onPreviewAvailable and read for every frame in yuv420888ToFrameNV21, which
         * can run on another thread; holds the scaled target rect with its origin at the image
         * center.
         */
        private final AtomicReference<RectF> scannerRect = new AtomicReference<>();
        /**
         * Target rect in view pixels relative to the view's center; onPreviewAvailable
         * dereferences it, so setPreviewTargetOffsetRect must run before that call.
         */
        private RectF targetOffsetRect;

        BarcodeScannerCameraDeviceInstrument(Context context)
        {
            appContext = context;
            barcodeDetector = new BarcodeDetector
                    .Builder(context)
                    .setBarcodeFormats(SUPPORTED_BARCODE_FORMATS)
                    .build();

            // The result is only logged; frames are passed to the detector either way.
            AppLogger.log(LOG_CAT, String.format("Barcode detector is operational %s.", barcodeDetector.isOperational()));
        }

        /**
         * The null check lets both onDestroy and release call this without closing the reader
         * twice.
         */
        private void closeReader()
        {
            if (imageReader != null)
            {
                imageReader.close();
                imageReader = null;
            }
            readerBuffer = null;
        }

        @Override
        public void onCreate(CameraCharacteristics characteristics)
        {
        }

        @Override
        public Surface onBuildInstrumentSurface(int width, int height, int rotation, Handler handler)
        {
            // Maps degrees to the detector's 0–3 rotation code; the modulo folds angles of 360 and
            // above, and any value missing from the table, such as 45 or a negative angle, falls
            // back to 1. Example: 540 → 180 → 2.
            final int rot = FRAME_ROTATIONS.get(rotation % 360, 1);

            // At most two images can be held at once; acquireLatestImage drops older queued frames
            // so the detector works on the newest one.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(reader ->
            {
                Image originalImage = reader.acquireLatestImage();
                if (originalImage != null)
                {
                    try
                    {
                        Frame frame = yuv420888ToFrameNV21(originalImage, rot);
                        SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);
                        // Only the first barcode whose value format is 5 or 7 and whose length
                        // passes the checks is reported; other barcodes in the same frame are
                        // skipped.
                        for (int index = 0; index < barcodes.size(); index++)
                        {
                            Barcode barcode = barcodes.valueAt(index);
                            switch (barcode.valueFormat)
                            {
                                case 5:
                                case 7:
                                    String scannedValue = barcode.displayValue;
                                    if (!TextUtils.isEmpty(scannedValue))
                                    {
                                        int scannedValueLen = scannedValue.length();
                                        // Lengths 12 and 14 pass unchanged; a 16-character value
                                        // loses its first two characters, leaving 14; any other
                                        // length continues the for loop with the next barcode.
                                        if (scannedValueLen == 16)
                                        {
                                            scannedValue = scannedValue.substring(2);
                                        }
                                        else if (!(scannedValueLen == 12 || scannedValueLen == 14))
                                        {
                                            continue;
                                        }
                                        AppLogger.log(LOG_CAT, String.format("DETECTED. %s", scannedValue));
                                        notifyBarcodeListener(scannedValue);
                                        // Ends the loop after one report, because the loop's
                                        // increment then leaves index past size.
                                        index = barcodes.size();
                                    }
                            }
                        }
                    }
                    catch (Throwable throwable)
                    {
                        // A failure in cropping or detection is logged and only that frame is
                        // lost; the listener stays registered.
                        AppLogger.error(LOG_CAT, "Detector crash", throwable);
                    }
                    finally
                    {
                        // Closing in finally hands the image back to the reader; with only two
                        // slots, unclosed images would stop new frames from being acquired.
                        originalImage.close();
                    }
                }
            }, handler);
            return imageReader.getSurface();
        }

        @Override
        public void onPreviewAvailable(int sensorOrientation, int displayDefaultRotation, boolean isMirrored, float viewScaleX, float viewScaleY, float aspectRatioFixer)
        {
            // The rect is rotated only for a mirrored preview, by the display rotation minus the
            // sensor orientation around its own center, then scaled by 1/viewScaleX around that
            // center. Example: viewScaleX 2 turns (-400,-240,400,240) into (-200,-120,200,120).
            Matrix matrix = new Matrix();
            if (isMirrored)
            {
                matrix.postRotate(displayDefaultRotation - sensorOrientation, targetOffsetRect.centerX(), targetOffsetRect.centerY());
            }
            float scaleRatio = 1.0F / viewScaleX;
            matrix.postScale(scaleRatio, scaleRatio, targetOffsetRect.centerX(), targetOffsetRect.centerY());
            RectF finalRect = new RectF();
            matrix.mapRect(finalRect, targetOffsetRect);
            // A new RectF is published each time, so the frame thread never reads a rect that is
            // being modified.
            scannerRect.set(finalRect);
        }

        @Override
        public void onDestroy()
        {
            closeReader();
        }

        private void notifyBarcodeListener(final String barcode)
        {
            // Frames are handled on the image handler's thread, so the result is posted to
            // mainThreadHandler before onBarcode touches views and isProcessing.
            BarcodeScannerFragment.mainThreadHandler.post(() -> onBarcode(barcode));
        }

        private Frame yuv420888ToFrameNV21(Image image, int rotation)
        {
            RectF barcodeScannerCrop = new RectF(scannerRect.get());
            Rect cropRect = new Rect();
            int imageW = image.getWidth();
            int imageH = image.getHeight();
            int imageHalfW = imageW / 2;
            int imageHalfH = imageH / 2;

            // Shifts from center-origin to image coordinates, then halves to chroma-plane
            // coordinates clamped to the half-size plane. Example: a 1280x720 image and rect
            // (-200,-100,200,100) give (440,260,840,460), then a crop of (220,130,420,230), 200
            // wide by 100 high.
            barcodeScannerCrop.offset(imageHalfW, imageHalfH);
            cropRect.set(
                    Math.max((int)(barcodeScannerCrop.left / 2F), 0), // YUV_420_888 Plane U&V: 1/2 width & height
                    Math.max((int)(barcodeScannerCrop.top / 2F), 0),
                    Math.min((int)(barcodeScannerCrop.right / 2F), imageHalfW),
                    Math.min((int)(barcodeScannerCrop.bottom / 2F), imageHalfH));

            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer yPlane = planes[0].getBuffer();
            final ByteBuffer vPlane = planes[2].getBuffer(); // YUV -> YVU (NV21)

            // Four bytes per crop cell for its 2x2 luma block plus one chroma byte; for the 200 by
            // 100 crop that is 80000 Y bytes followed by 20000 chroma bytes, 100000 in total. The
            // buffer is reused while that size stays the same.
            int readBufferSize = cropRect.width() * cropRect.height() * 5; // Rect for Y plane and U&V
            if (readerBuffer == null || readerBuffer.length != readBufferSize)
            {
                readerBuffer = new byte[readBufferSize];
            }

            int readIndex = 0;
            // chroma bytes are written after the Y block
            int vReadIndex = cropRect.width() * cropRect.height() * 4;
            // The offsets treat each Y row as imageW bytes and each V row as imageHalfW bytes; the
            // crop start is doubled back to luma coordinates.
            int yPlaneIndex = cropRect.top * 2 * imageW + cropRect.left * 2;
            int uvPlaneIndex = cropRect.top * imageHalfW + cropRect.left;
            // Each crop row covers two luma rows, so each pass copies two Y rows of 2·width bytes
            // and then one row of width bytes from the V plane buffer.
            for (int row = 0; row < cropRect.height(); row++)
            {
                yPlane.position(yPlaneIndex);
                yPlane.get(readerBuffer, readIndex, cropRect.width() * 2);
                readIndex += cropRect.width() * 2;
                yPlaneIndex += imageW;

                yPlane.position(yPlaneIndex);
                yPlane.get(readerBuffer, readIndex, cropRect.width() * 2);
                readIndex += cropRect.width() * 2;
                yPlaneIndex += imageW;

                vPlane.position(uvPlaneIndex);
                vPlane.get(readerBuffer, vReadIndex, cropRect.width());
                vReadIndex += cropRect.width();
                uvPlaneIndex += imageHalfW;
            }

            // The frame's dimensions are the crop doubled, 400 by 200 in the example, and its data
            // wraps readerBuffer, which is reused for the next frame of the same size.
            return new Frame.Builder()
                    .setImageData(
                            ByteBuffer.wrap(readerBuffer),
                            cropRect.width() * 2,
                            cropRect.height() * 2,
                            ImageFormat.NV21)
                    .setRotation(rotation)
                    .build();
        }

        /**
         * Called from onDetach; it closes the reader and releases the detector, so the instrument
         * cannot process frames afterwards.
         */
        void release()
        {
            closeReader();
            barcodeDetector.release();
            barcodeDetector = null;
            appContext = null;
        }

        /**
         * The reference is kept as given, not copied.
         */
        void setPreviewTargetOffsetRect(RectF rect)
        {
            targetOffsetRect = rect;
        }
    }

    /**
     * The target shrinks to 92% of its size at the animation's midpoint.
     */
    private static final float ANIMATION_SCALE_FRACTION = 0.92F;
    private static final String LOG_CAT = "BarcodeScanner";
    /**
     * Passed to the detector builder to limit the formats it looks for.
     */
    public static final int SUPPORTED_BARCODE_FORMATS = 1697;
    /**
     * Shared by all instances and bound to the looper of the thread that first loads this class.
     */
    private static final Handler mainThreadHandler = new Handler();
    /**
     * Degrees to the detector's frame rotation codes 0 to 3, with 360 mapped like 0.
     */
    private static final SparseIntArray FRAME_ROTATIONS = new SparseIntArray(5);
    static
    {
        FRAME_ROTATIONS.append(0, 0);
        FRAME_ROTATIONS.append(90, 1);
        FRAME_ROTATIONS.append(180, 2);
        FRAME_ROTATIONS.append(270, 3);
        FRAME_ROTATIONS.append(360, 0);
    }
    private BarcodeScannerCameraDeviceInstrument barcodeScannerInstrument;
    /**
     * True from the first accepted scan until the listener has been called and the color reset;
     * scans arriving in between are ignored.
     */
    private boolean isProcessing = false;
    private BarcodeTargetView targetView;

    /* Fragment */
    private Animator buildTargetAnimator(int duration, int endColor)
    {
        // The color moves linearly to endColor over half the duration while the scale pulses over
        // the full duration; both start together.
        ObjectAnimator color = ObjectAnimator.ofArgb(targetView, BarcodeTargetView.TARGET_COLOR, new int[] { endColor });
        color.setDuration(duration / 2);
        color.setInterpolator(new LinearInterpolator());
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(targetView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, ANIMATION_SCALE_FRACTION),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, ANIMATION_SCALE_FRACTION));
        scale.setDuration(duration);
        scale.setInterpolator(new AccelerateDecelerateCycleInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(color, scale);
        return animatorSet;
    }

    /**
     * Returns null when detached or when the activity is finishing; otherwise the host activity
     * must implement BarcodeScannerListener or the cast throws.
     */
    private BarcodeScannerListener getAliveListener()
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return null;
        return (BarcodeScannerListener) activity;
    }

    public static BarcodeScannerFragment newInstance()
    {
        BarcodeScannerFragment barcodeScannerFragment = new BarcodeScannerFragment();
        return barcodeScannerFragment;
    }

    /**
     * With an animation duration d, the listener runs d/3 after the pulse ends, e.g. about 166 ms
     * later when d is 500.
     */
    private void onBarcode(final String scannedValue)
    {
        FragmentActivity activity = getActivity();
        if (!isProcessing && activity != null)
        {
            isProcessing = true;
            final int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
            final int defaultColor = ContextCompat.getColor(activity, R.color.barcodescanner_targetdefault);
            Animator animator = buildTargetAnimator(duration, ContextCompat.getColor(activity, R.color.barcodescanner_targetsuccess));
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // isProcessing and the default color are reset even when no listener is alive,
                    // so scanning resumes either way.
                    targetView.postDelayed(() ->
                    {
                        BarcodeScannerListener listener = getAliveListener();
                        if (listener != null) listener.onBarcode(scannedValue);

                        isProcessing = false;
                        targetView.setTargetColor(defaultColor);
                    }, duration/3);
                }
            });
            animator.start();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Created here and set to null in onDetach, so onCreateInstruments must run while the
        // fragment is attached or it adds null.
        barcodeScannerInstrument = new BarcodeScannerCameraDeviceInstrument(context);
    }

    @Override
    protected List<CameraDeviceInstrument> onCreateInstruments()
    {
        List<CameraDeviceInstrument> instruments = new ArrayList<>();
        instruments.add(barcodeScannerInstrument);
        return instruments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_barcodescanner, container, false);
        return view;
    }

    @Override
    public void onDetach()
    {
        barcodeScannerInstrument.release();
        barcodeScannerInstrument = null;

        super.onDetach();
    }

    @Override
    protected boolean isSinglePreviewTargetSurface()
    {
        return false;
    }

    @Override
    protected void onPreviewAvailable()
    {
        View view = getView();
        if (view == null) return;

        // Example: a 1080x1920 view with an 800x480 target at (140,720) yields (-400,-240,400,240)
        // after the offset by the view's center; the rect is stored before
        // super.onPreviewAvailable is called.
        float originX = (float)view.getWidth() / 2;
        float originY = (float)view.getHeight() / 2;
        float rectX = targetView.getX();
        float rectY = targetView.getY();
        RectF targetRect = new RectF(rectX, rectY, rectX + targetView.getWidth(), rectY + targetView.getHeight());
        targetRect.offset(-originX, -originY);
        barcodeScannerInstrument.setPreviewTargetOffsetRect(targetRect);

        super.onPreviewAvailable();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        targetView = view.findViewById(R.id.barcodetargetview_barcodescanner);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float height = (float)metrics.heightPixels;
        // Target height is a quarter of the screen height; in landscape the width is twice that,
        // e.g. 1080 px tall gives 270 by 540, while in portrait the layout's width is kept.
        final int size = (int)(height * 0.25F);
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        params.height = size;
        if (height < (float)metrics.widthPixels)
        {
            params.width = size * 2;
        }
    }

    @Override
    public String getAnalyticsScreenKey()
    {
        return null;
    }

    public interface BarcodeScannerListener
    {
        void onBarcode(String scannedValue);
    }
}
