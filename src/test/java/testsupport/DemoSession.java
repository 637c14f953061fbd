package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel;
import com.belsavik.mobilebenefits.activity.BaseNonLoginActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.StartupBundleStore;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.intents.AdvancedOptionsPrefs;
import app.intents.IntentFactory;
import app.intents.TokenManager;
import app.screenloader.ScreenLoader;
import auth.AuthHeaders;
import auth.Credentials;
import stub.StubServer;
import utils.BarcodeUtils;
import utils.LoginResultStore;

/**
 * The demo user's session against a stub server of its own (started inside the test's sandbox), logged in
 * as LoginActivity does it; and screens opened by the intents the app's own navigation builds.
 */
public final class DemoSession {

    /** A signed-in screen with nothing of its own, to start others from. */
    public static class Host extends BaseNonLoginActivity {
    }

    private DemoSession() {
    }

    /** Starts a server, points the app at it and logs the demo user in (login result, idp and access tokens). */
    public static StubServer logIn() throws Exception {
        StubServer server = StubServer.start(0);
        logIn(RuntimeEnvironment.getApplication(), server);
        return server;
    }

    private static StubServer sharedServer;

    /**
     * Logs in against one server kept for the whole run: its address stays the same, so settings that a late
     * answer to an earlier test's request brings into ScreenLoader still name this server.
     */
    public static StubServer logInToSharedServer() throws Exception {
        if (sharedServer == null) {
            sharedServer = StubServer.start(0);
        }
        logIn(RuntimeEnvironment.getApplication(), sharedServer);
        return sharedServer;
    }

    /** Points the service URL at the server and fetches the startup bundle, as the login screen does. */
    public static void fetchStartupBundle(Context context, StubServer server) {
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        ScreenLoader.clear();
        String startupUri = BarcodeUtils.buildStartupUri(context, AdvancedOptionsPrefs.getInstance(context).getStartupId()).toString();
        WebServiceResult<StartupBundle> startup = await(callback -> WebServiceClient.get(startupUri, StartupBundle.class, false, callback, null, null));
        StartupBundleStore.setStartupBundle(startup.data);
    }

    /** The startup bundle, then demo's login, as LoginActivity leaves them. */
    public static void logIn(Context context, StubServer server) {
        fetchStartupBundle(context, server);
        TokenManager tokens = TokenManager.getInstance();
        tokens.clearTokens();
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
        return showingAccounts(Robolectric.buildActivity(HomeActivity.class, IntentFactory.createLoggingInHomeIntent(context)).setup().get());
    }

    /** Home once it shows the demo user's two accounts. */
    public static HomeActivity showingAccounts(HomeActivity home) {
        idleUntil(() -> home.findViewById(R.id.recyclerview_home_accounts) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerview_home_accounts)).getAdapter().getItemCount() == 2);
        return home;
    }

    /** Posts to the server in the session (e.g. POST /remove/... to take an item off a screen). */
    public static WebServiceResult<ConsumerLoginResult> post(String uri) {
        return await(callback -> WebServiceClient.post(uri, null, ConsumerLoginResult.class, true, false, callback, null,
                new Credentials(AuthHeaders.bearerAuth(TokenManager.getInstance().getAccessToken()))));
    }

    /** Opens a kind of screen as a signed-in screen's navigation does (NavigationActivity.launchScreenIntent). */
    public static Activity startScreen(Uri uri, String title, ScreenType type) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.startScreen(uri, title, type, NavigationLevel.Other);
        return openNext(host);
    }

    /** Creates, starts and resumes the activity the given one started last, once it has started one. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A openNext(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        try {
            return launch(shadowOf(from).getNextStartedActivity());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T> WebServiceResult<T> await(Consumer<WebServiceCallback<T>> request) {
        AtomicReference<WebServiceResult<T>> got = new AtomicReference<>();
        request.accept(got::set);
        idleUntil(() -> got.get() != null);
        return got.get();
    }

    /** Runs the main looper, where the web service's answers arrive, until the condition holds (20 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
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
    /** The screen at the uri as the server now answers it (with what the user posted to it). */
    public static Screen fetch(String uri) {
        return DemoSession.<Screen>await(callback -> WebServiceClient.get(uri, Screen.class, true, callback, null,
                new Credentials(AuthHeaders.bearerAuth(TokenManager.getInstance().getAccessToken())))).data;
    }

    /** Opens the investments dashboard with the intent the app builds for it (the success screen's dismiss). */
    public static Activity dashboard() throws ClassNotFoundException {
        return launch(IntentFactory.createInvestmentsDashboardIntent(RuntimeEnvironment.getApplication(),
                Uri.parse("/screens/investments-dashboard")));
    }

    /** Opens a job the way the user does: the dashboard's "Manage investments", then the job's row. */
    public static <A extends Activity> A manage(String row) throws ClassNotFoundException {
        Activity dashboard = dashboard();
        tap(dashboard, "Manage investments");
        Activity manage = next(dashboard);
        tap(manage, row);
        return next(manage);
    }

    /** Launches the activity that the intent names, shown and resumed. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A launch(Intent intent) throws ClassNotFoundException {
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the activity that the given one started last (the intent the app built). */
    public static <A extends Activity> A next(Activity from) throws ClassNotFoundException {
        return openNext(from);
    }

    /** Runs the main looper until the view with this id shows some text (the screen's data arrived). */
    public static <T extends TextView> T shown(Activity activity, int id) {
        idleUntil(() -> {
            TextView view = activity.findViewById(id);
            return view != null && view.isShown() && view.getText().length() > 0;
        });
        return activity.findViewById(id);
    }

    /** Types the text into the field and clicks the button, as the user does. */
    public static void enter(Activity activity, int field, String text, int button) {
        ((TextView) activity.findViewById(field)).setText(text);
        View next = activity.findViewById(button);
        assertNotNull(next);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a view showing exactly this text and clicks it (or the row or list item that holds it), as the user taps. */
    public static void tap(Activity activity, String text) {
        AtomicReference<View> found = new AtomicReference<>();
        idleUntil(() -> {
            found.set(find(activity.getWindow().getDecorView(), text));
            if (found.get() == null) {
                scrollLists(activity.getWindow().getDecorView());
            }
            return found.get() != null;
        });
        View view = found.get();
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls each list one row past its last shown one (a list lays out only the rows on screen). */
    private static void scrollLists(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            if (list.getLastVisiblePosition() + 1 < list.getCount()) {
                list.setSelection(list.getLastVisiblePosition() + 1);
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                scrollLists(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
