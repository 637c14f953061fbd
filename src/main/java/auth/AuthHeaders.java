/*
 * Builds HTTP header values for web service calls: Basic and Bearer Authorization strings, a
 * ticket-and-PIN string, plain Base64 text, and a map of common request headers. The map's custom
 * user-agent combines the app version, device make and model, a stored device ID and the Android
 * release. All methods are static and keep no state.
 */
package auth;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.rki.R;

import java.util.HashMap;
import java.util.Map;

import app.intents.AdvancedOptionsPrefs;

public class AuthHeaders
{
    public static String basicAuth(String user, String password)
    {
        // NO_WRAP keeps the Base64 output on one line, since a line break inside a header value
        // would end the header.
        return "Basic " + Base64.encodeToString(String.format("\\%s:%s", user, password).getBytes(),
                Base64.NO_WRAP);
    }

    public static String bearerAuth(String token)
    {
        return "Bearer " + token;
    }

    public static String ticketAndPin(String ticket, String pin)
    {
        // For ticket "T1" and PIN "42" this yields "Ticket:T1; Pin:42".
        return String.format("%s:%s; %s:%s", "Ticket", ticket, "Pin", pin);
    }

    private static String userAgent()
    {
        // The device ID is read through the application context, so this method needs no context
        // argument.
        return String.format("%s/%s (%s:%s; %s:%s; %s:%s) %s/%s", "Lighthouse1Mobile",
                MobileBenefits.getVersionName(), "Make", android.os.Build.BRAND, "Model", android.os.Build.MODEL,
                "DeviceId", AdvancedOptionsPrefs.getInstance(MobileBenefits.getAppContext()).getDeviceId(),
                "Android", android.os.Build.VERSION.RELEASE);
    }

    public static String base64Encode(String stringToEncode)
    {
        return Base64.encodeToString(stringToEncode.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns the common headers for a web service request.
     */
    public static Map<String, String> requestHeaders(Context context)
    {
        // A new map is built on each call, so callers may add their own headers to it.
        Map<String, String> headers = new HashMap<>();
        headers.put("lh1-user-agent", userAgent());
        headers.put("product-instance-id", context.getString(R.string.ProductInstanceId));
        headers.put("lh1-accept", context.getString(R.string.CommunicationLh1AcceptHeaderScreen));
        return headers;
    }
}
