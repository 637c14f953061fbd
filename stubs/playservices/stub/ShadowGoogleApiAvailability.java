/*
 * Stands in for the Play services check of com.google.android.gms.common.GoogleApiAvailability under Robolectric
 * (registered in src/test/resources/robolectric.properties): the real one accepts only a Play services package
 * signed with Google's keys, which no device here has. This one checks what is left: that the package is
 * installed and new enough for the library. Tests that want Play services install it through Robolectric's
 * package manager (see FcmRegistrarTest); without it the answer stays SERVICE_MISSING, as before.
 */
package stub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return info.getLongVersionCode() < GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
                ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
    }
}
