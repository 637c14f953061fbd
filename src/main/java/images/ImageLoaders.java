package images;

import android.content.Context;
import android.widget.ImageView;

import com.belsavik.mobilebenefits.rki.R;
import com.bumptech.glide.Glide;

/**
 * Loads the app's images into views through Glide, which decodes off the main thread and caches.
 */
public class ImageLoaders {

    public static final ImageLoaders instance = new ImageLoaders();

    /** The partner banner the product ships (drawable partnerbanner). */
    public void loadPartnerBanner(Context context, ImageView imageView) {
        Glide.with(context).load(R.drawable.partnerbanner).into(imageView);
    }
}
