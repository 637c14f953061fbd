/*
 * Builds each information screen from the intent that IntentFactory.createScreenObjectIntent makes
 * for it, mostly with an empty Screen, and checks what it shows and what its buttons start. A
 * single StubServer serves the whole class; before each test setUp fetches the startup bundle,
 * where the portal URLs that StartupBundleStore holds come from. Some tests change that store
 * before building a screen to reach a case. The last two tests also log in and reach their screen
 * from Home, and collectTexts walks a row's views to read the texts that show.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DemoSession.idleUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.intents.AdvancedOptionsPrefs;
import app.intents.IntentFactory;
import stub.StubServer;
import testsupport.DemoSession;

/** Issue 7: the information screens, each from the intent the app builds for it. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Shared by every test in the class; started once by the first setUp and stopped in
     * stopServer.
     */
    private static StubServer server;
    private Context context;

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        // Fetches the startup bundle without logging in, which is all the pre-login screens need.
        DemoSession.fetchStartupBundle(context, server);
    }

    /** The login screen's info link: contacts from the flags, the version, and ten taps unlock. */
    @Test
    public void preLoginInfoShowsContactsAndVersionAndTenTapsUnlockAdvancedOptions() {
        Activity info = Robolectric.buildActivity(PreLoginInfoActivity.class,
                IntentFactory.createScreenObjectIntent(context, new Screen(), PreLoginInfoActivity.class)).setup().get();
        assertEquals("Phone: 1-800-555-0100", text(info, R.id.button_prelogininfo_contactusphone));
        assertEquals("TTY: 1-800-555-0199", text(info, R.id.button_prelogininfo_contactustty));
        assertEquals("Email: help@example.com", text(info, R.id.button_prelogininfo_contactusemail));
        assertEquals("Version 1.0", text(info, R.id.textview_prelogininfo_version));

        View advanced = info.findViewById(R.id.linearlayout_prelogininfo_advancedoptions);
        // Nine taps leave the advanced options hidden; the tenth shows them.
        for (int tap = 1; tap <= 9; tap++) {
            info.findViewById(R.id.textview_prelogininfo_version).performClick();
        }
        assertEquals(View.GONE, advanced.getVisibility());
        info.findViewById(R.id.textview_prelogininfo_version).performClick();
        assertEquals(View.VISIBLE, advanced.getVisibility());
        // The unlock is also saved in AdvancedOptionsPrefs, not only shown on screen.
        assertTrue(AdvancedOptionsPrefs.getInstance(context).isAdvancedOptionsEnabled());
    }

    /** Without a forgot-username URL in the startup bundle only the password button shows, and opens its page. */
    @Test
    public void loginAssistanceHidesTheButtonWithoutUrl() {
        // Clears the URL in the stored bundle before the screen is built, so the screen sees it as
        // missing.
        StartupBundleStore.getForgotUsernamePasswordBundle().forgotUsernamePortalUrl = null;
        Activity assistance = Robolectric.buildActivity(LoginAssistanceActivity.class,
                IntentFactory.createScreenObjectIntent(context, new Screen(), LoginAssistanceActivity.class)).setup().get();
        assertEquals(View.GONE, assistance.findViewById(R.id.button_loginassistance_forgotusername).getVisibility());
        View password = assistance.findViewById(R.id.button_loginassistance_forgotpassword);
        assertEquals(View.VISIBLE, password.getVisibility());
        password.performClick();
        Intent opened = shadowOf(assistance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The password page opens as an ACTION_VIEW intent on the server's portal path.
        assertEquals(Uri.parse(server.url() + "portal/forgot-password"), opened.getData());
    }

    /** The new-user link with no valid portal URL: the generic error page, and no logout. */
    @Test
    public void newUserWithoutValidPortalUrlShowsTheErrorPage() {
        // A value that is set but is not a valid URL.
        StartupBundleStore.getNewUserBundle().newUserPortalUrl = "not a link";
        Activity newUser = Robolectric.buildActivity(NewUserActivity.class,
                IntentFactory.createScreenObjectIntent(context, new Screen(), NewUserActivity.class)).setup().get();
        // Runs the work the screen posted to the main looper before the WebView is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebView webView = newUser.findViewById(R.id.webview_newuser);
        assertEquals("Something went wrong. Please try again later.", shadowOf(webView).getLastLoadData().data);
        // No activity was started, which is how this test shows there was no logout.
        assertNull(shadowOf(newUser).getNextStartedActivity());
    }

    /** An HTML screen with a heading, opened as the routing opens ScreenType.Html, shows its heading, subheading and HTML. */
    @Test
    public void htmlScreenWithHeadingShowsItsHtml() throws Exception {
        // Unlike the pre-login tests, this one needs a logged-in session to open the screen from
        // Home.
        DemoSession.logIn(context, server);
        HomeActivity home = DemoSession.openHome(context);
        home.startScreen(Uri.parse("/screens/benefits-overview"), "Your benefits", ScreenType.Html, BaseActivity.NavigationLevel.Other);
        Activity html = DemoSession.openNext(home);
        idleUntil(() -> html.findViewById(R.id.webview_webview) != null);
        WebView webView = html.findViewById(R.id.webview_webview);
        // The HTML is loaded with loadDataWithBaseURL, so that call's recorded data is checked.
        String shown = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.startsWith("<h2>Flexible spending accounts</h2>"));
        assertEquals("Your benefits at a glance", DemoSession.shown(html, R.id.textview_lmlheader_heading).getText().toString());
        assertEquals("Plan year 2024", text(html, R.id.textview_lmlheader_subheading));
    }

    /** The profile's contact-us button opens the contact lists with their rows. */
    @Test
    public void contactUsListsItsRows() throws Exception {
        DemoSession.logIn(context, server);
        HomeActivity home = DemoSession.openHome(context);
        home.findViewById(R.id.bottomnavigation_profile).performClick();
        Activity profile = DemoSession.openNext(home);
        // Waits for the button's click listener, since a click before it is set would open
        // nothing.
        idleUntil(() -> profile.findViewById(R.id.button_profile_contactus) != null
                && profile.findViewById(R.id.button_profile_contactus).hasOnClickListeners());
        profile.findViewById(R.id.button_profile_contactus).performClick();
        Activity contactUs = DemoSession.openNext(profile);
        idleUntil(() -> contactUs.findViewById(R.id.listview_contactus) != null
                && ((ListView) contactUs.findViewById(R.id.listview_contactus)).getAdapter() != null);
        ListView list = contactUs.findViewById(R.id.listview_contactus);
        List<String> texts = new ArrayList<>();
        // Builds each row through the adapter's getView, so the rows can be read without laying
        // out the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        assertEquals(Arrays.asList("Call us", "1-800-555-0100", "Write to us", "help@example.com"), texts);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects, depth first in child order, the texts of visible TextViews that are not empty;
     * hidden or empty TextViews add nothing, and only ViewGroups are searched further.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
