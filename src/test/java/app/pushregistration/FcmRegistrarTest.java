/*
 * Runs push registration end to end against a local stub server. setUp starts the server once for
 * the whole class and points the app's service URL at it. It also installs a Play services package
 * at exactly the minimum version the library accepts. The first test logs in, fetches the home
 * Screen, calls FcmRegistrar.registerDevice, and then waits until the server holds the device
 * token and the notification channel exists. The second test replaces that package with an older
 * version and expects registration to post no work and create no channel.
 */
package app.pushregistration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DemoSession.await;
import static testsupport.DemoSession.idleUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.intents.AdvancedOptionsPrefs;
import app.intents.FragmentHelper;
import app.intents.TokenManager;
import auth.AuthHeaders;
import auth.Credentials;
import stub.StubServer;
import testsupport.DemoSession;

@RunWith(RobolectricTestRunner.class)
public class FcmRegistrarTest {

    /**
     * Static, so every test in the class shares one server. It is started lazily by the first
     * setUp and cleared in stopServer.
     */
    private static StubServer server;
    private Context context;

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** The server starts inside the sandbox (see WebServiceClientTest); the device has Play services. */
    @Before
    public void setUp() throws Exception {
        // The first test to run starts the server; later tests reuse it.
        if (server == null) {
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        // Sends the app's web service calls, including login and registration, to the stub server.
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        // Builds a fake Play services package whose version code equals the library's required
        // version, so the availability check passes.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        playServices.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(context.getPackageManager()).installPackage(playServices);
    }

    /**
     * After login, with the home screen as HomeActivity binds it: the server holds this device's token, and
     * the channel the messages are shown in exists.
     */
    @Test
    public void afterLoginTheServerHoldsTheDevicesToken() {
        Screen home = logInAndFetchHome();
        // Registers with the fetched home screen, the same Screen that HomeActivity would bind.
        FcmRegistrar.registerDevice(context, home, FragmentHelper.getInstance(context));

        // Task.getResult() requires a completed task; the token read here is the value the server
        // is expected to store.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Registration reaches the server asynchronously, so the looper is idled until the token
        // appears under the user "demo".
        idleUntil(() -> server.deviceTokens("demo").contains(token));
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(context.getString(R.string.default_notification_channel_id)));
    }

    /** Play services too old for the library: no token is asked for and nothing is set up. */
    @Test
    public void outdatedPlayServicesRegisterNothing() {
        // One version below the minimum. It has the same package name, so installing it replaces
        // the package from setUp.
        PackageInfo old = new PackageInfo();
        old.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        old.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE - 1);
        shadowOf(context.getPackageManager()).installPackage(old);

        FcmRegistrar.registerDevice(context, logInAndFetchHome(), FragmentHelper.getInstance(context));
        // An idle main looper right after the call shows that registration posted no work, so no
        // token was requested.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // No channel exists, which shows that nothing was set up.
        assertTrue(context.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
    }

    /** The demo user's login as LoginActivity runs it, then the home screen that HomeActivity shows. */
    private Screen logInAndFetchHome() {
        // Logs the demo user in against this server, leaving the access token in TokenManager for
        // the request below.
        DemoSession.logIn(context, server);
        // Requests the root screen "/" with a Bearer header built from that token. await blocks
        // until the callback delivers the result.
        WebServiceResult<Screen> home = await(callback -> WebServiceClient.get("/", Screen.class, true, callback, null,
                new Credentials(AuthHeaders.bearerAuth(TokenManager.getInstance().getAccessToken()))));
        return home.data;
    }
}
