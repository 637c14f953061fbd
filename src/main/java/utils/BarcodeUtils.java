package utils;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.appauth.AppAuthLoginActivity;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;

import java.net.URI;

import app.intents.AdvancedOptionsPrefs;

/**
 * The web service addresses of the login steps and the home screen. They are relative paths: the
 * web service client resolves them against the service URL, so no host is fixed here.
 */
public class BarcodeUtils {

    /** The startup bundle of a product instance: /startup/{startupId}. */
    public static Uri buildStartupUri(Context context, String startupId) {
        return new Uri.Builder().path("/startup").appendPath(startupId).build();
    }

    /** The username/password check (Basic authorization), answered with an idp token. */
    public static Uri getCredentialId(Context context) {
        return Uri.parse("/login/credentials");
    }

    /** The access token for the session, asked for with the idp token. */
    public static Uri getLoginUri(Context context) {
        return Uri.parse("/login/accesstoken");
    }

    /** The fingerprint login, asked for with the stored fingerprint token; answered with an idp token. */
    public static Uri getIdpDeviceId(Context context) {
        return Uri.parse("/login/fingerprint");
    }

    /** The passcode login, asked for with the passcode registration's key and the passcode. */
    public static Uri getPasscodeId(Context context) {
        return Uri.parse("/login/passcode");
    }

    /**
     * Registers a new passcode for the device key savedKey (never null); the answer is the
     * registration's encrypted key: /login/passcode/key/{savedKey}.
     */
    public static Uri getEncryptedKey(Context context, String savedKey) {
        return new Uri.Builder().path("/login/passcode/key").appendPath(savedKey).build();
    }

    /**
     * The consumer login of the app-auth flow, carrying the authorization code the app-auth screen
     * stored: /login/appauth?code={code}.
     */
    public static Uri getAuthCode(Context context) {
        String code = context.getSharedPreferences(AppAuthLoginActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(AppAuthLoginActivity.KEY_AUTH_CODE, "");
        return new Uri.Builder().path("/login/appauth").appendQueryParameter("code", code).build();
    }

    /** The home screen the app opens after login: the service's root, which is also its settings screen. */
    public static Uri getHomeUri(Context context) {
        return Uri.parse("/");
    }

    public static Link createLink(Uri uri) {
        Link link = new Link();
        link.uri = uri.toString();
        return link;
    }

    /**
     * The absolute address of a service path, for code that opens it outside the web service
     * client. An absolute address stays as it is; null, and any address while no service URL is
     * set, come back unchanged.
     */
    public static Uri resolveUri(Uri uri) {
        String serviceUrl = AdvancedOptionsPrefs.getInstance(MobileBenefits.getAppContext()).getServiceUrl();
        if (uri == null || serviceUrl == null) {
            return uri;
        }
        return Uri.parse(URI.create(serviceUrl).resolve(uri.toString()).toString());
    }
}
