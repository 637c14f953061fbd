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

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.activity.StartupBundleStore;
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

/**
 * The demo user's session against the stub server, for tests that run a job the way the app does: the server
 * starts once, inside the first test's sandbox (see WebServiceClientTest), and each test logs in as
 * LoginActivity does, then launches the activities the app's own intents name.
 */
public final class DemoSession {

    private static StubServer server;

    private DemoSession() {
    }

    /** Points the app at the stub server and logs the demo user in as LoginActivity does (startup bundle, credentials, idp token, access token). */
    public static StubServer logIn() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        Context context = RuntimeEnvironment.getApplication();
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        TokenManager tokens = TokenManager.getInstance();
        tokens.clearTokens();
        ScreenLoader.clear();
        WebServiceResult<StartupBundle> startup = await(callback -> WebServiceClient.get("/startup/"
                + AdvancedOptionsPrefs.getInstance(context).getStartupId(), StartupBundle.class, false, callback, null, null));
        StartupBundleStore.setStartupBundle(startup.data);
        tokens.saveCredentials("demo", "benefits1");
        WebServiceResult<ConsumerLoginResult> login = await(callback -> WebServiceClient.getAuthorized("/login/credentials",
                ConsumerLoginResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/credentials")));
        tokens.saveIdpToken(login.loginResult.idpToken);
        WebServiceResult<AccessTokenResult> access = await(callback -> WebServiceClient.getAuthorized("/login/accesstoken",
                AccessTokenResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/accesstoken")));
        tokens.saveAccessToken(context, access.data.getToken());
        return server;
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
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main looper until the view with this id shows some text (the screen's data arrived). */
    public static <T extends TextView> T shown(Activity activity, int id) {
        runUntil(() -> {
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
        runUntil(() -> {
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

    /** Runs the main looper, where the web service's answers arrive, until the condition holds (20 s at most). */
    public static void runUntil(BooleanSupplier condition) {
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

    private static <T> WebServiceResult<T> await(Consumer<WebServiceCallback<T>> request) {
        AtomicReference<WebServiceResult<T>> got = new AtomicReference<>();
        request.accept(got::set);
        runUntil(() -> got.get() != null);
        return got.get();
    }
}
