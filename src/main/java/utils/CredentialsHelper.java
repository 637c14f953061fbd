package utils;

import android.content.Context;
import android.text.TextUtils;

import app.intents.AdvancedOptionsPrefs;
import app.intents.FragmentHelper;
import app.intents.TokenManager;
import auth.AuthHeaders;
import auth.Credentials;

/**
 * Gets what a web service request needs before it is sent: the session's credentials and the
 * service to send it to. Every screen asks here first, then hands both to WebServiceClient.
 */
public class CredentialsHelper {

    /**
     * credentials: the session's, or null before login; remoteHost: the service URL that relative
     * URIs resolve against; failed: true when no service is set, which callers treat as offline.
     */
    public interface Callback {
        void onResult(Credentials credentials, String remoteHost, boolean failed);
    }

    /**
     * Calls back at once, or once the session a login is opening is joined (TokenManager.joinSession).
     * One service and one session serve every uri and host here, so neither changes the answer;
     * callers pass the request's uri and their host as the original service needed them.
     */
    public static void requestWithCredentials(Context context, FragmentHelper host, String uri, Callback callback) {
        if (TokenManager.getInstance().holdUntilJoined(() -> requestWithCredentials(context, host, uri, callback))) {
            return;
        }
        String serviceUrl = AdvancedOptionsPrefs.getInstance(context).getServiceUrl();
        if (TextUtils.isEmpty(serviceUrl)) {
            callback.onResult(null, null, true);
            return;
        }
        String accessToken = TokenManager.getInstance().getAccessToken();
        Credentials credentials = accessToken == null ? null : new Credentials(AuthHeaders.bearerAuth(accessToken));
        callback.onResult(credentials, serviceUrl, false);
    }
}
