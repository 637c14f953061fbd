package util;

import android.content.Context;

import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Map;

import auth.AuthHeaders;

/**
 * Headers for the images Glide loads from the web service (receipt thumbnails, a scanned EOB), which
 * go out past WebServiceClient and so must carry what it would send: the common request headers and
 * the session's Authorization.
 */
public class ThumbnailSource {

    /**
     * authorization and remoteHost as the credential helper handed them on; remoteHost, the service
     * the image is on, needs nothing more here, since the image uri is already absolute. A null
     * authorization (before login) sends none.
     */
    public static LazyHeaders.Builder createHeadersBuilder(Context context, String authorization, String remoteHost) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        for (Map.Entry<String, String> header : AuthHeaders.requestHeaders(context).entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if (authorization != null) {
            builder.addHeader("Authorization", authorization);
        }
        return builder;
    }
}
