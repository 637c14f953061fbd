package utils;

import android.content.Context;
import android.net.MailTo;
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

    /**
     * A contact value as the Uri a view intent opens: a phone number (digits, spaces and + - . ( ))
     * becomes a tel: Uri, anything else, a link or a service path, is parsed as it is. Null stays null.
     */
    public static Uri toUri(String value) {
        if (value == null) {
            return null;
        }
        return value.matches("[0-9+\\-.() ]+") ? Uri.fromParts("tel", value, null) : Uri.parse(value);
    }

    /** The mailto: URL of an e-mail address, which android.net.MailTo parses. */
    public static String toMailToUrl(String email) {
        return MailTo.MAILTO_SCHEME + email;
    }

    /** The screen that asks for what a request lacks permission for, by the status that refused it. */
    public static Uri getElevatePermissionsUri(Context context, String status) {
        return new Uri.Builder().path("/screens/elevate-permissions").appendQueryParameter("status", status).build();
    }

    /** The screen of the scan-an-eligible-expense camera. */
    public static Uri getScanEligibleUri(Context context) {
        return Uri.parse("/screens/scan-eligible");
    }

    /**
     * The eligibility lookup of a scanned product code: the code as a 14-digit GTIN (a 12-digit
     * UPC-A gets two leading zeros, as GTIN-14 writes it), /producteligibility/{gtin}.
     */
    public static Uri normalizeBarcode(Context context, String barcode) {
        StringBuilder gtin = new StringBuilder(barcode.trim());
        while (gtin.length() < 14) {
            gtin.insert(0, '0');
        }
        return new Uri.Builder().path("/producteligibility").appendPath(gtin.toString()).build();
    }

    /** Whether the uri is a web address (http or https), which can be downloaded from. */
    public static boolean isRemote(Uri uri) {
        return uri != null && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()));
    }

    public static Link createLink(Uri uri) {
        Link link = new Link();
        link.uri = uri.toString();
        return link;
    }

    /**
     * The form screen of an HSA distribution or contribution between two accounts: the form's URI
     * with the accounts as the query parameters fromAccountType, fromAccountId, toAccountType and
     * toAccountId.
     */
    public static Uri getHsaFormUri(String formUrl, String fromAccountType, String fromAccountId, String toAccountType, String toAccountId) {
        return Uri.parse(formUrl).buildUpon()
                .appendQueryParameter("fromAccountType", fromAccountType)
                .appendQueryParameter("fromAccountId", fromAccountId)
                .appendQueryParameter("toAccountType", toAccountType)
                .appendQueryParameter("toAccountId", toAccountId)
                .build();
    }

    /**
     * The receipt chosen in the receipt organizer, posted to the screen's new-receipt address: the
     * receipt's own address goes along as the receiptUri parameter.
     */
    public static Uri resolveSelectedUri(Uri selected, Uri postTarget) {
        return postTarget.buildUpon().appendQueryParameter("receiptUri", String.valueOf(selected)).build();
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
        try {
            return Uri.parse(URI.create(serviceUrl).resolve(uri.toString()).toString());
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }
}
