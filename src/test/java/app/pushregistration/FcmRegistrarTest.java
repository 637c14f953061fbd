package app.pushregistration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.intents.AdvancedOptionsPrefs;
import app.intents.FragmentHelper;
import app.intents.TokenManager;
import auth.AuthHeaders;
import auth.Credentials;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FcmRegistrarTest {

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
        if (server == null) {
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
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
        FcmRegistrar.registerDevice(context, home, FragmentHelper.getInstance(context));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        runMainLooperUntil(() -> server.deviceTokens("demo").contains(token));
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(context.getString(R.string.default_notification_channel_id)));
    }

    /** Play services too old for the library: no token is asked for and nothing is set up. */
    @Test
    public void outdatedPlayServicesRegisterNothing() {
        PackageInfo old = new PackageInfo();
        old.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        old.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE - 1);
        shadowOf(context.getPackageManager()).installPackage(old);

        FcmRegistrar.registerDevice(context, logInAndFetchHome(), FragmentHelper.getInstance(context));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertTrue(context.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
    }

    /** The demo user's login as LoginActivity runs it, then the home screen that HomeActivity shows. */
    private Screen logInAndFetchHome() {
        TokenManager tokens = TokenManager.getInstance();
        tokens.saveCredentials("demo", "benefits1");
        WebServiceResult<ConsumerLoginResult> login = await(callback -> WebServiceClient.getAuthorized("/login/credentials",
                ConsumerLoginResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/credentials")));
        tokens.saveIdpToken(login.loginResult.idpToken);
        WebServiceResult<AccessTokenResult> access = await(callback -> WebServiceClient.getAuthorized("/login/accesstoken",
                AccessTokenResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/accesstoken")));
        tokens.saveAccessToken(context, access.data.getToken());
        WebServiceResult<Screen> home = await(callback -> WebServiceClient.get("/", Screen.class, true, callback, null,
                new Credentials(AuthHeaders.bearerAuth(tokens.getAccessToken()))));
        return home.data;
    }

    private static <T> WebServiceResult<T> await(Consumer<WebServiceCallback<T>> request) {
        AtomicReference<WebServiceResult<T>> got = new AtomicReference<>();
        request.accept(got::set);
        runMainLooperUntil(() -> got.get() != null);
        return got.get();
    }

    /** Runs the main looper, where the web service's answers arrive, until the condition holds (20 s at most). */
    private static void runMainLooperUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
