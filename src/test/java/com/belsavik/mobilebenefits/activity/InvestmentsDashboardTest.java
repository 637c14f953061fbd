/*
 * Robolectric tests that drive the investments dashboard and the screens its buttons open, then
 * check what each one shows and what reaches the server. Each test starts from an activity it gets
 * through DemoSession, taps a labelled control and takes the activity that follows with next. It
 * then asserts on views, the web view's last load, toasts, or the screen the server now returns
 * from fetch. The setup keeps the server handle so the portal test can build the address it
 * expects.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DemoSession.enter;
import static testsupport.DemoSession.fetch;
import static testsupport.DemoSession.next;
import static testsupport.DemoSession.idleUntil;
import static testsupport.DemoSession.shown;
import static testsupport.DemoSession.tap;

import android.app.Activity;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.intents.IntentFactory;
import app.intents.TokenManager;
import stub.StubServer;
import testsupport.DemoSession;

/** Issue 10: the HSA investments dashboard, opened from Home's quick link, and the jobs its buttons start. */
@RunWith(RobolectricTestRunner.class)
public class InvestmentsDashboardTest {

    /**
     * Set before every test by logIn; only the portal test reads it, to build the expected URL
     * from the server's base address.
     */
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        // Runs before every test, so each one begins with a logged-in session against the server
        // this call returns.
        server = DemoSession.logInToSharedServer();
    }

    /** Home's HSA investments link opens the dashboard, which shows the server's balance, elections and portfolio. */
    @Test
    public void dashboardShowsBalanceElectionsAndPortfolio() throws Exception {
        // Home is launched straight from its intent rather than through the login screen, and
        // relies on the session the setup created.
        HomeActivity home = DemoSession.launch(IntentFactory.createHomeIntent(RuntimeEnvironment.getApplication()));
        tap(home, "HSA investments");
        // The tap on the quick link starts the dashboard, and next hands back that started
        // activity so its views can be read.
        InvestmentsDashboardActivity dashboard = next(home);
        // Balances are compared as the formatted strings shown on screen, so a change in currency
        // formatting fails here as well.
        assertEquals("$12,450.00", shown(dashboard, R.id.textview_investmentsdashboard_investmentsbalance).getText().toString());
        assertEquals("$2,000.00", shown(dashboard, R.id.textview_investmentsdashboard_cashbalance).getText().toString());
        // shown has already waited for the dashboard to bind, so the adapters can be counted here
        // without a wait of their own.
        assertEquals(4, ((RecyclerView) dashboard.findViewById(R.id.recyclerview_investmentsdashboard_elections)).getAdapter().getItemCount());
        assertEquals(4, ((RecyclerView) dashboard.findViewById(R.id.recyclerview_investmentsdashboard_portfolio)).getAdapter().getItemCount());
    }

    /** The dashboard's investment-site button shows the HSA investment site with the session's bearer token. */
    @Test
    public void portalLoadsTheInvestmentSiteWithTheToken() throws Exception {
        Activity dashboard = DemoSession.dashboard();
        tap(dashboard, "View investment site");
        HsaInvestmentsActivity portal = next(dashboard);
        WebView web = portal.findViewById(R.id.webview_hsainvestments);
        // The web view loads asynchronously, so the test idles until Robolectric has recorded a
        // URL before asserting on it.
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The expected address is the server's base URL with the portal path appended directly
        // after it.
        assertEquals(server.url() + "investments/portal", shadowOf(web).getLastLoadedUrl());
        // The Authorization header sent with the load must be "Bearer", one space, then the token
        // the token manager holds at that moment.
        assertEquals("Bearer " + TokenManager.getInstance().getAccessToken(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    /**
     * Auto-invest (intro, then its settings): cash to keep below the minimum shows the server's warning and posts
     * nothing; a multiple of the increment above it is posted.
     */
    @Test
    public void autoInvestSettingsRefuseBelowMinimumAndPostAValidAmount() throws Exception {
        Activity dashboard = DemoSession.dashboard();
        tap(dashboard, "Auto-invest");
        Activity intro = next(dashboard);
        tap(intro, "Auto-invest settings");
        Activity settings = next(intro);
        // Waiting for the screen text makes sure the settings screen has bound before its input
        // layout is looked up.
        shown(settings, R.id.textview_investmentsautoinvest_screentext);
        TextInputLayout cash = settings.findViewById(R.id.textinputlayout_investmentsautoinvest_cashBalance);

        // 80 is below the $100 minimum, so the layout shows the minimum warning.
        enter(settings, R.id.textinput_investmentsautoinvest_cashBalance, "80", R.id.button_investmentsautoinvest_submit);
        assertEquals("Keep at least $100.", String.valueOf(cash.getError()));
        // 120 clears the minimum, but 120 / 50 leaves 20, so the increment warning replaces the
        // first one.
        enter(settings, R.id.textinput_investmentsautoinvest_cashBalance, "120", R.id.button_investmentsautoinvest_submit);
        assertEquals("Use a multiple of $50.", String.valueOf(cash.getError()));
        // A fresh fetch still has no saved value, which shows that neither refused entry was
        // posted.
        assertNull(value(fetch("/screens/investments-autoinvest-settings")));

        // 250 is at least 100, and 250 / 50 = 5 with no remainder, so this amount passes both
        // checks and is posted.
        enter(settings, R.id.textinput_investmentsautoinvest_cashBalance, "250", R.id.button_investmentsautoinvest_submit);
        // The post runs asynchronously, so the test polls the server's copy of the screen until it
        // holds 250.
        idleUntil(() -> "250".equals(value(fetch("/screens/investments-autoinvest-settings"))));
        // A loading toast may come first, so the test waits for a toast that is present and is not
        // the loading text.
        idleUntil(() -> !"Loading…".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your auto-invest settings are saved.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks the first list item keyed for the auto-invest cash balance in a fetched screen and
     * returns its text field's value, which is null before anything has been saved.
     */
    private static String value(com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen screen) {
        ListItem item = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsCashBalance", screen);
        return item.input.textField.getValue();
    }
}
