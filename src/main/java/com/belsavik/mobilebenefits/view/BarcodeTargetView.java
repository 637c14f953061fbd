/*
 * Draws a frame from one stroked, anti-aliased paint that holds the current bracket colour, and
 * the TARGET_COLOR property reads and writes that colour. A colour change redraws the view. Each
 * draw takes the corners from the view's current size.
 */
package com.belsavik.mobilebenefits.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belsavik.mobilebenefits.rki.R;

/**
 * The frame a barcode is held in while scanning: four corner brackets in the target colour, which
 * the scanner animates when it reads a code.
 */
public class BarcodeTargetView extends View {

    /** The bracket colour, for ObjectAnimator.ofArgb. */
    public static final Property<BarcodeTargetView, Integer> TARGET_COLOR = new Property<BarcodeTargetView, Integer>(Integer.class, "targetColor") {
        @Override
        public Integer get(BarcodeTargetView view) {
            // The animator gets its starting colour from the paint.
            return view.paint.getColor();
        }

        @Override
        public void set(BarcodeTargetView view, Integer color) {
            // Goes through setTargetColor so that each animated frame redraws the view.
            view.setTargetColor(color);
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarcodeTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp in pixels, e.g. 8 px at density 2.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.barcodescanner_targetdefault));
    }

    public void setTargetColor(int color) {
        paint.setColor(color);
        // Without invalidate the new colour would show only at the next unrelated redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half of a stroke falls outside its line, so an inset of half the width keeps the stroke
        // inside the view; an 8 px stroke gets a 4 px inset.
        float inset = paint.getStrokeWidth() / 2;
        float left = inset;
        float top = inset;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;
        // Each arm is a quarter of the shorter side, e.g. 50 px on a 400×200 view.
        float arm = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawLine(left, top, left + arm, top, paint);
        canvas.drawLine(left, top, left, top + arm, paint);
        canvas.drawLine(right, top, right - arm, top, paint);
        canvas.drawLine(right, top, right, top + arm, paint);
        canvas.drawLine(left, bottom, left + arm, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - arm, paint);
        canvas.drawLine(right, bottom, right - arm, bottom, paint);
        canvas.drawLine(right, bottom, right, bottom - arm, paint);
    }
}
