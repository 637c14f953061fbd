package app.intents;

import android.content.Context;
import android.net.Uri;

import auth.AuthHeaders;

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
     * path ending in "/fingerprint") with the fingerprint token; the later steps prove the session
     * with the idp token it issued.
     */
    public String getAuthHeader(Context context, String uri) {
        String path = Uri.parse(uri).getPath();
        if (path != null && path.endsWith("/credentials")) {
            return AuthHeaders.basicAuth(username, password);
        }
        if (path != null && path.endsWith("/fingerprint")) {
            return AuthHeaders.bearerAuth(fingerprintToken);
        }
        return AuthHeaders.bearerAuth(idpToken);
    }
}
