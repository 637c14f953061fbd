package network;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the HTTPS connections the app makes outside its web service client (the investment
 * site's logout); any other scheme is refused, so a session cookie never goes out in clear.
 */
public final class HttpsConnections {

    private HttpsConnections() {
    }

    public static HttpsURLConnection openConnection(Uri uri) throws IOException {
        URLConnection connection = new URL(uri.toString()).openConnection();
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IOException("Not an https address: " + uri);
        }
        return (HttpsURLConnection) connection;
    }
}
