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

    private static final String PREFS_NAME = "image_loaders";
    private static final String KEY_HEADER_LOGO_PREVIEW = "header_logo_preview";

    /** The partner banner the product ships (drawable partnerbanner). */
    public void loadPartnerBanner(Context context, ImageView imageView) {
        Glide.with(context).load(R.drawable.partnerbanner).into(imageView);
    }

    /**
     * Whether the header logo is the branding's preview logo rather than its live one: an advanced
     * option (pre-login settings) for checking a branding before it goes live. Off by default.
     */
    public boolean isHeaderLogoPreview(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HEADER_LOGO_PREVIEW, false);
    }

    public void setHeaderLogoPreview(Context context, boolean preview) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_HEADER_LOGO_PREVIEW, preview).apply();
    }
}
