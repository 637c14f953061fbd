package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.StartupBundleStore;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.intents.AdvancedOptionsPrefs;
import app.intents.IntentFactory;
import app.intents.TokenManager;
import app.screenloader.ScreenLoader;
import stub.StubServer;
import utils.BarcodeUtils;
import utils.LoginResultStore;

/**
 * The demo user's login as LoginActivity leaves it, against a stub server: the startup bundle in
 * StartupBundleStore, the login result stored, the idp and access tokens saved. Start the server
 * inside the sandbox (in @Before), as Robolectric installs its TLS provider there.
 */
public final class DemoLogin {

    private DemoLogin() {
    }

    /** Points the service URL at the server and fetches the startup bundle, as the login screen does. */
    public static void fetchStartupBundle(Context context, StubServer server) {
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        ScreenLoader.clear();
        String startupUri = BarcodeUtils.buildStartupUri(context, AdvancedOptionsPrefs.getInstance(context).getStartupId()).toString();
        WebServiceResult<StartupBundle> startup = await(callback -> WebServiceClient.get(startupUri, StartupBundle.class, false, callback, null, null));
        StartupBundleStore.setStartupBundle(startup.data);
    }

    /** The startup bundle, then demo's login. */
    public static void logIn(Context context, StubServer server) {
        fetchStartupBundle(context, server);

        TokenManager tokens = TokenManager.getInstance();
        tokens.saveCredentials("demo", "benefits1");
        WebServiceResult<ConsumerLoginResult> login = await(callback -> WebServiceClient.getAuthorized("/login/credentials",
                ConsumerLoginResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/credentials")));
        LoginResultStore.getInstance().store(login.loginResult);
        tokens.saveIdpToken(login.loginResult.idpToken);
        WebServiceResult<AccessTokenResult> access = await(callback -> WebServiceClient.getAuthorized("/login/accesstoken",
                AccessTokenResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/accesstoken")));
        tokens.saveAccessToken(context, access.data.getToken());
    }

    /** Home as the login opens it, once its accounts are shown. */
    public static HomeActivity openHome(Context context) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, IntentFactory.createLoggingInHomeIntent(context)).setup().get();
        runMainLooperUntil(() -> home.findViewById(R.id.recyclerview_home_accounts) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerview_home_accounts)).getAdapter().getItemCount() == 2);
        return home;
    }

    /** Starts the activity that the activity started last, with that intent, and shows it. */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T> WebServiceResult<T> await(Consumer<WebServiceCallback<T>> request) {
        AtomicReference<WebServiceResult<T>> got = new AtomicReference<>();
        request.accept(got::set);
        runMainLooperUntil(() -> got.get() != null);
        return got.get();
    }

    /** Runs the main looper, where the web service's answers arrive, until the condition holds (20 s at most). */
    public static void runMainLooperUntil(BooleanSupplier condition) {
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
