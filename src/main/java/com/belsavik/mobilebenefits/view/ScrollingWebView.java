package com.belsavik.mobilebenefits.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells how far its content scrolls: on each draw whether the content is longer
 * than the view, and each over-scroll at an edge. A document screen uses both to know when the
 * user has read to the bottom.
 */
public class ScrollingWebView extends WebView {

    /** scrollRange is the content's height, scrollExtent the visible part; longer content scrolls. */
    public interface ContentScrollableListener {
        void onDrawIsContentScrollable(int scrollRange, int scrollExtent);
    }

    /** An over-scroll: clampedY is true when the vertical scroll stopped at an edge (scrollY 0 is the top). */
    public interface OverScrollListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private ContentScrollableListener contentScrollableListener;
    private OverScrollListener overScrollListener;

    public ScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null stops the calls; a listener may remove itself while it is called. */
    public void setOnDrawIsContentScrollableListener(ContentScrollableListener listener) {
        contentScrollableListener = listener;
    }

    public void setOnOverScrolledListener(OverScrollListener listener) {
        overScrollListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ContentScrollableListener listener = contentScrollableListener;
        if (listener != null) {
            listener.onDrawIsContentScrollable(computeVerticalScrollRange(), computeVerticalScrollExtent());
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        OverScrollListener listener = overScrollListener;
        if (listener != null) {
            listener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }
}
