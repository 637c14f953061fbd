package app.screenloader;

import android.net.Uri;

/**
 * A link the settings screen offers after login: its title, target and local icon.
 */
public class PostLoginLink {
    public final String title;
    public final Uri uri;
    public final int icon;

    public PostLoginLink(String title, Uri uri, int icon) {
        this.title = title;
        this.uri = uri;
        this.icon = icon;
    }
}
