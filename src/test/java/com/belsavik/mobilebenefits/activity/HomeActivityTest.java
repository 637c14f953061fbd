/*
 * Checks Home after the demo user logs in: the account rows and quick links, opening an account,
 * the details pane and what back does to it, the scan link's dependence on a camera and Play
 * services, a failed details load, and an ended session. One StubServer serves every test in the
 * class; the first setUp starts it and @AfterClass stops it. Each test logs in again with the
 * application context before opening Home. The details pane is loaded by calling HomeActivity's
 * private loadScreenFromUri through reflection, and texts lays out a RecyclerView so that its rows
 * can be read.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DemoSession.idleUntil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StubServer;
import testsupport.DemoSession;

/** Issue 6: Home after the demo user's login, as the login starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Static, so every test in the class uses the same server; null means it has not been started
     * yet.
     */
    private static StubServer server;
    private Context context;

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that a later setUp in the same process starts a new server instead of using a
        // stopped one.
        server = null;
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            // Started only on the first test.
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        // Logs in again before each test, since each test opens its own Home.
        DemoSession.logIn(context, server);
    }

    /**
     * Both accounts with balances, the quick links the data offers (no scan link: the device has no
     * camera), and a tap on an account opens its screen.
     */
    @Test
    public void homeShowsAccountsAndQuickLinksAndAnAccountOpens() {
        HomeActivity home = DemoSession.openHome(context);
        RecyclerView accounts = home.findViewById(R.id.recyclerview_home_accounts);
        // texts reads three ids per row, so each account adds its name, balance and description in
        // turn.
        assertEquals(Arrays.asList("Health Care FSA", "$1,250.00", "Available balance", "Dependent Care FSA", "$430.50", "Available balance"),
                texts(accounts, R.id.textview_account_name, R.id.textview_account_value, R.id.textview_account_description));
        RecyclerView quickLinks = home.findViewById(R.id.recyclerview_home_quicklinks);
        // Quick links fill in after the accounts, so the test waits for the adapter to have items.
        idleUntil(() -> quickLinks.getAdapter().getItemCount() > 0);
        // No scan link is expected, because this test registers no camera.
        assertEquals(Arrays.asList("File a claim", "HSA transactions", "HSA investments", "Claims and expenses", "Receipt organizer"),
                texts(quickLinks, R.id.textview_quicklinks));

        // Child 1 is the Dependent Care FSA row.
        accounts.getChildAt(1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("/screens/account-dependent-care"), started.getData());
    }

    /** A details screen loaded into the pane is shown there; back closes it and Home stays. */
    @Test
    public void detailsScreenOpensInThePaneAndBackClosesIt() throws Exception {
        HomeActivity home = DemoSession.openHome(context);
        loadDetails(home, "/screens/help");
        // The pane's fragment is added under the tag DETAILS once the screen loads.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("DETAILS") != null);
        ScreenBaseFragment details = (ScreenBaseFragment) home.getSupportFragmentManager().findFragmentByTag("DETAILS");
        assertEquals("Help", details.getScreen().title);
        // The fragment's view must sit in Home's details container, not in a screen of its own.
        assertEquals(R.id.framelayout_home_detailscontainer, ((View) details.getView().getParent()).getId());

        home.onBackPressed();
        // Runs the fragment transactions that the back press queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("DETAILS"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LOADING"));
        // Back closed only the pane; Home itself keeps running.
        assertFalse(home.isFinishing());
    }

    /**
     * With a camera the scan link shows; without Play services its tap only says so, with them it
     * opens the scanner.
     */
    @Test
    public void scanLinkNeedsACameraAndOpensOnlyWithPlayServices() {
        // Adds a camera before Home opens, so Home offers the scan link.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        HomeActivity home = DemoSession.openHome(context);
        RecyclerView quickLinks = home.findViewById(R.id.recyclerview_home_quicklinks);
        idleUntil(() -> quickLinks.getAdapter().getItemCount() > 0);
        List<String> labels = texts(quickLinks, R.id.textview_quicklinks);
        // Finds the link by its label, since its position depends on which links the data offers.
        View scan = quickLinks.getChildAt(labels.indexOf("Scan an eligible expense"));

        scan.performClick();
        // With no Play services package installed, the tap only shows a toast and starts nothing.
        assertEquals(context.getString(R.string.home_playservicesnotoperational), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        // Gives the installed package the version code GoogleApiAvailability requires, so the
        // check that follows passes.
        playServices.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(context.getPackageManager()).installPackage(playServices);
        // The same view clicked again now starts the scanner screen.
        scan.performClick();
        assertEquals(Uri.parse("/screens/scan-eligible"), shadowOf(home).getNextStartedActivity().getData());
    }

    /** A details screen the server lacks: its error shows, the pane stays empty and Home stays. */
    @Test
    public void detailsScreenThatFailsShowsTheErrorAndLeavesThePaneEmpty() throws Exception {
        HomeActivity home = DemoSession.openHome(context);
        loadDetails(home, "/screens/missing");
        // The error appears as a fragment tagged Dialog, and neither the details nor the loading
        // fragment is left behind.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("Dialog") != null);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("DETAILS"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LOADING"));
        assertFalse(home.isFinishing());
    }

    /** A request the service refuses as the session has ended leads back to the login with its message. */
    @Test
    public void anEndedSessionLeadsBackToTheLoginWithTheServicesMessage() throws Exception {
        HomeActivity home = DemoSession.openHome(context);
        // The test relies on the stub refusing this token as an ended session on the next request.
        app.intents.TokenManager.getInstance().saveAccessToken(context, "ended");
        loadDetails(home, "/screens/help");
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity below.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The service's message travels to the login in the LogoutMessage extra.
        assertEquals("Your session has ended. Please log in again.", login.getStringExtra("LogoutMessage"));
    }

    /** HomeActivity.loadScreenFromUri, the pane's loader (only its refresh reaches it from inside). */
    private static void loadDetails(HomeActivity home, String uri) throws Exception {
        // getDeclaredMethod needs the exact parameter types, so renaming the method or changing
        // its signature makes this fail with NoSuchMethodException at run time.
        Method load = HomeActivity.class.getDeclaredMethod("loadScreenFromUri", Uri.class, ScreenType.class,
                BaseActivity.NavigationLevel.class, Form.class);
        load.setAccessible(true);
        // Loads the URI as a Generic, TopLevel screen with no form.
        load.invoke(home, Uri.parse(uri), ScreenType.Generic, BaseActivity.NavigationLevel.TopLevel, null);
    }

    /** The rows' texts in order, after a layout pass. */
    private static List<String> texts(RecyclerView list, int... ids) {
        // Rows exist as children only after a layout pass; an exact width of 1080 and a height of
        // at most 5000 give every row room to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                // Adds the ids' texts row by row, in the order given, into one flat list.
                texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
            }
        }
        return texts;
    }
}
