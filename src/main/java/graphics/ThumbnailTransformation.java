package graphics;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Shows a document page as a thumbnail: scaled to the view's width and cut to the view's height
 * from the top, so the head of the page (where an EOB names its carrier) stays in sight.
 */
public class ThumbnailTransformation extends BitmapTransformation {

    private static final byte[] ID = "graphics.ThumbnailTransformation".getBytes(StandardCharsets.UTF_8);

    public ThumbnailTransformation(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        float scale = (float) outWidth / toTransform.getWidth();
        int scaledHeight = Math.max(1, Math.round(toTransform.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, outWidth, scaledHeight, true);
        if (scaledHeight <= outHeight) {
            return scaled;
        }
        return Bitmap.createBitmap(scaled, 0, 0, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ThumbnailTransformation;
    }

    @Override
    public int hashCode() {
        return ThumbnailTransformation.class.getName().hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
    }
}
