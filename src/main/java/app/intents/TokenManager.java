package app.intents;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import auth.AuthHeaders;
import utils.BarcodeUtils;

/**
 * Keeps the login secrets and session tokens of this run of the app in memory: what the user typed,
 * the idp token the credentials check issues and the access token the later requests carry.
 */
public class TokenManager {

    private static final TokenManager INSTANCE = new TokenManager();

    private String username;
    private String password;
    private String passcode;
    private String idpToken;
    private String accessToken;
    private String fingerprintToken;
    /** The requests held back while a session is being joined (joinSession); null when none is. */
    private List<Runnable> held;

    /** Answers requestAccessToken: the new token, or error when the service gave none. */
    public interface AccessTokenListener {
        void onAccessToken(String accessToken, boolean error);
    }

    private TokenManager() {
    }

    public static TokenManager getInstance() {
        return INSTANCE;
    }

    public void saveCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void savePasscode(String passcode) {
        this.passcode = passcode;
    }

    public void saveIdpToken(String idpToken) {
        this.idpToken = idpToken;
    }

    public String getIdpToken() {
        return idpToken;
    }

    /**
     * The context is the caller's; the token lives only as long as this process, so a restarted
     * app logs in again.
     */
    public void saveAccessToken(Context context, String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void saveFingerprintToken(String fingerprintToken) {
        this.fingerprintToken = fingerprintToken;
    }

    /** Holds back the requests that ask for credentials (holdUntilJoined) until joinSession. */
    public void awaitSession() {
        held = new ArrayList<>();
    }

    /** Keeps the request back, and says so, while a session is being joined. */
    public boolean holdUntilJoined(Runnable request) {
        if (held != null) {
            held.add(request);
        }
        return held != null;
    }

    /**
     * Joins the session of a login's idp token (null when the login failed): gets its access
     * token, then lets the held requests go.
     */
    public void joinSession(Context context, String idpToken) {
        saveIdpToken(idpToken);
        requestAccessToken(context, (token, error) -> {
            List<Runnable> requests = held;
            held = null;
            requests.forEach(Runnable::run);
        });
    }

    /**
     * Forgets every secret and token, so nothing of a finished session is sent again.
     */
    public void clearTokens() {
        username = null;
        password = null;
        passcode = null;
        idpToken = null;
        accessToken = null;
        fingerprintToken = null;
    }

    /**
     * The Authorization value for a login request: the credentials check (a path ending in
     * "/credentials") proves the user with the username and password, the fingerprint login (a
     * path ending in "/fingerprint") with the fingerprint token, the passcode login (a path
     * ending in "/passcode") with the passcode registration's key and the passcode; the later
     * steps prove the session with the idp token it issued.
     */
    public String getAuthHeader(Context context, String uri) {
        String path = Uri.parse(uri).getPath();
        if (path != null && path.endsWith("/credentials")) {
            return AuthHeaders.basicAuth(username, password);
        }
        if (path != null && path.endsWith("/fingerprint")) {
            return AuthHeaders.bearerAuth(fingerprintToken);
        }
        if (path != null && path.endsWith("/passcode")) {
            byte[] key = AdvancedOptionsPrefs.getInstance(context).getFingerprintBytes();
            return AuthHeaders.ticketAndPin(key == null ? null : new String(key, StandardCharsets.UTF_8), passcode);
        }
        return AuthHeaders.bearerAuth(idpToken);
    }

    /**
     * Asks the service for a fresh access token with the session's idp token (for a site that
     * takes the session outside the web service client, such as the investment site), keeps it
     * and hands it to listener on the main thread.
     */
    public void requestAccessToken(Context context, AccessTokenListener listener) {
        String uri = BarcodeUtils.getLoginUri(context).toString();
        WebServiceClient.getAuthorized(uri, AccessTokenResult.class, false, result -> {
            AccessTokenResult token = (AccessTokenResult) result.data;
            if (result.hasError() || token == null || token.getToken() == null) {
                listener.onAccessToken(null, true);
            } else {
                saveAccessToken(context, token.getToken());
                listener.onAccessToken(token.getToken(), false);
            }
        }, null, getAuthHeader(context, uri));
    }
}
