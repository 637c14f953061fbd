/*
 * Runs WebServiceClient end to end against a local StubServer: credential login, access-token
 * exchange, screen fetch, form post, error bodies, offline handling, raw byte downloads, and
 * RequestCallback's check of its owner. The server is a static shared by all tests; the first
 * @Before starts it and @AfterClass stops it once. Each test points the service URL at the server
 * and clears TokenManager first. Callbacks arrive on the main looper, so each call goes through
 * await, which idles that looper until the result comes or a timeout passes.
 */
package com.belsavik.mobilebenefits.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.intents.AdvancedOptionsPrefs;
import app.intents.FragmentHelper;
import app.intents.TokenManager;
import auth.AuthHeaders;
import auth.Credentials;
import stub.StubServer;
import utils.CredentialsHelper;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {

    /**
     * Static because JUnit makes a new test instance for each test, while one server serves them
     * all.
     */
    private static StubServer server;
    private Context context;
    private final TokenManager tokens = TokenManager.getInstance();


    @AfterClass
    public static void stopServer() {
        // Reset to null so the lazy start in @Before starts a new server if the class runs again
        // in the same JVM.
        server.stop();
        server = null;
    }

    /**
     * The server starts inside the first test's sandbox, after Robolectric has installed Conscrypt as the
     * JVM's first security provider: a server started before that fails its handshakes.
     */
    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            // The port actually used is read back through server.url() below, not taken from this
            // argument.
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        // Clears any session or credentials a previous test saved, so each test starts logged out.
        tokens.clearTokens();
    }

    /**
     * The login as LoginActivity runs it (credentials, idp token, access token), then a screen
     * fetched with the credentials the helper makes from the session, and a form posted.
     */
    @Test
    public void loginGivesASessionThatFetchesAScreen() {
        // The app-side callback does nothing here; only the returned result is checked.
        WebServiceResult<ConsumerLoginResult> login = logIn("benefits1", result -> { });
        assertFalse(login.hasError());
        assertNotNull(login.loginResult.idpToken);
        // The idp token must be saved before TokenManager is asked for the access-token request's
        // header on the next call.
        tokens.saveIdpToken(login.loginResult.idpToken);

        WebServiceResult<AccessTokenResult> access = await(callback -> WebServiceClient.getAuthorized("/login/accesstoken",
                AccessTokenResult.class, true, callback, null, tokens.getAuthHeader(context, "/login/accesstoken")));
        assertFalse(access.hasError());
        // The access token is saved before CredentialsHelper is asked for credentials for the
        // screen request.
        tokens.saveAccessToken(context, access.data.getToken());

        WebServiceResult<Screen> screen = await(callback -> CredentialsHelper.requestWithCredentials(context,
                FragmentHelper.getInstance(context), "/screens/home", (credentials, remoteHost, failed) ->
                        WebServiceClient.get("/screens/home", Screen.class, true, callback, remoteHost, credentials)));
        assertFalse(screen.hasError());
        assertEquals("/screens/home", screen.data.uri);
        // A screen fetch fills only data; the login result stays null on success.
        assertNull(screen.loginResult);

        // a posted form's answer is both the data and the login result, and names the next screen
        Form form = new Form();
        form.addKeyValuePair("HsaTransactionAmount", "315.40");
        WebServiceResult<ConsumerLoginResult> posted = await(callback -> WebServiceClient.post("/screens/hsa-transaction",
                form.toByteArray(), ConsumerLoginResult.class, true, false, callback, null,
                new Credentials(AuthHeaders.bearerAuth(tokens.getAccessToken()))));
        assertFalse(posted.hasError());
        // The post's answer is one object, read both as data and as the login result.
        assertSame(posted.data, posted.loginResult);
        assertEquals("/", posted.loginResult.link.uri);
    }

    /**
     * The service's 401 body becomes the login result the callers read, and RequestCallback hands
     * it to the unsuccessful handler.
     */
    @Test
    public void wrongPasswordAndMissingSessionComeBackAsTheServicesError() {
        List<String> handled = new ArrayList<>();
        // The owner is the test instance itself, since RequestCallback only needs some owner
        // object to pass to its handlers.
        WebServiceResult<ConsumerLoginResult> login = logIn("wrong", new RequestCallback<ConsumerLoginResult, Object>(this) {
            @Override
            public void handleGetDataIsSuccessful(WebServiceResult<ConsumerLoginResult> result, Object owner) {
                handled.add("success");
            }

            @Override
            public void handleGetDataIsUnsuccessful(WebServiceResult<ConsumerLoginResult> result, Object owner) {
                handled.add(result.loginResult.getStatus());
            }
        });
        assertTrue(login.hasError());
        assertFalse(login.hasException());
        // Exactly one handler ran, the unsuccessful one, with the status taken from the service's
        // error body.
        assertEquals(List.of("InvalidCredentials"), handled);
        assertNotNull(login.loginResult.getMessage());
        assertNull(login.loginResult.idpToken);

        // A bearer token the server never issued, so the request fails with the server's 401.
        WebServiceResult<Screen> screen = await(callback -> WebServiceClient.get("/screens/home", Screen.class, true, callback,
                null, new Credentials("Bearer not-a-session")));
        assertTrue(screen.hasError());
        assertNull(screen.data);
        // Even for a Screen request, the error is reported through loginResult while data stays
        // null.
        assertEquals("Unauthorized", screen.loginResult.getStatus());
    }

    /**
     * With no service set the helper reports offline, and the result the callers then mark still
     * has a login result with a message, as every offline path reads it.
     */
    @Test
    public void offlineIsReportedAndMarkedResultsCarryAGenericError() {
        // A null service URL is what makes the helper report offline below.
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(null);
        AtomicReference<Boolean> offline = new AtomicReference<>();
        // The third lambda argument is the failure flag; the request itself is never made here.
        CredentialsHelper.requestWithCredentials(context, FragmentHelper.getInstance(context), "/screens/home",
                (credentials, remoteHost, failed) -> offline.set(failed));
        assertTrue(offline.get());

        // markError on an empty result fills in a generic login result with a message, so the
        // callers never find it null.
        WebServiceResult<Screen> result = new WebServiceResult<Screen>().markError();
        assertTrue(result.hasError());
        assertEquals(ConsumerLoginResult.STATUS_GENERIC_ERROR, result.loginResult.getStatus());
        assertNotNull(result.loginResult.getMessage());

        // an unreachable service ends the same way, with the exception kept
        WebServiceResult<Screen> unreachable = await(callback -> WebServiceClient.get("https://127.0.0.1:1/screens/home",
                Screen.class, true, callback, null, null));
        // An absolute URL to port 1 on the loopback address replaces the path; the failed
        // connection keeps its exception and still gets the generic status.
        assertTrue(unreachable.hasException());
        assertEquals(ConsumerLoginResult.STATUS_GENERIC_ERROR, unreachable.loginResult.getStatus());
    }

    /**
     * byte[] keeps the body as it came, and the media type loses its parameters.
     */
    @Test
    public void byteDownloadsKeepTheRawBodyAndItsMediaType() throws Exception {
        WebServiceResult<ConsumerLoginResult> login = logIn("benefits1", result -> { });
        // Asking for byte[] returns the body without parsing it; the bearer header is built
        // directly from the idp token.
        WebServiceResult<byte[]> bytes = await(callback -> WebServiceClient.getAuthorized("/login/accesstoken", byte[].class,
                false, callback, server.url(), "Bearer " + login.loginResult.idpToken));
        assertFalse(bytes.hasError());
        assertEquals("application/json", bytes.mediaType);
        // The raw JSON body is checked only by its opening token field.
        assertTrue(new String(bytes.data, "UTF-8").startsWith("{\"token\":"));
    }

    @Test
    public void requestCallbackSkipsAFinishingOwner() {
        // The activity is created but never finished yet, so the first callback counts as live.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        List<Object> handled = new ArrayList<>();
        RequestCallback<Screen, Activity> callback = new RequestCallback<Screen, Activity>(activity) {
            @Override
            public void handleGetDataIsSuccessful(WebServiceResult<Screen> result, Activity owner) {
                handled.add(owner);
            }

            @Override
            public void handleGetDataIsUnsuccessful(WebServiceResult<Screen> result, Activity owner) {
                handled.add(owner);
            }
        };
        // Both handlers record the owner, so the test only checks that one of them ran, once, with
        // the activity.
        callback.onCallback(new WebServiceResult<>());
        assertArrayEquals(new Object[] {activity}, handled.toArray());
        // After finish the activity is finishing, so the second callback reaches no handler and
        // the count stays at 1.
        activity.finish();
        callback.onCallback(new WebServiceResult<>());
        assertEquals(1, handled.size());
    }

    /**
     * The credentials check of the demo user with the given password; app gets the result first.
     */
    private WebServiceResult<ConsumerLoginResult> logIn(String password, WebServiceCallback<ConsumerLoginResult> app) {
        // Credentials are saved first because the header for the credentials path is read from
        // TokenManager right after.
        tokens.saveCredentials("demo", password);
        return await(callback -> WebServiceClient.getAuthorized("/login/credentials", ConsumerLoginResult.class, true,
                (WebServiceResult<ConsumerLoginResult> result) -> {
                    app.onCallback(result);
                    callback.onCallback(result);
                }, null, tokens.getAuthHeader(context, "/login/credentials")));
    }

    /**
     * Starts a request and runs the main looper until its callback comes, which must be on the
     * main thread.
     */
    private static <T> WebServiceResult<T> await(Consumer<WebServiceCallback<T>> request) {
        AtomicReference<WebServiceResult<T>> got = new AtomicReference<>();
        request.accept(result -> {
            // A callback on any thread but the main thread fails the test here.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            got.set(result);
        });
        // Deadline of 20 seconds; until then the loop alternates running the main looper and short
        // sleeps.
        long end = System.currentTimeMillis() + 20000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            // Runs the tasks posted to Robolectric's paused main looper; the callback can only
            // arrive through this.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure, not a silent return.
                throw new AssertionError(e);
            }
        }
        // A request still unanswered at the deadline fails with "no answer".
        assertNotNull("no answer", got.get());
        return got.get();
    }
}
