package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DemoSession.enter;
import static testsupport.DemoSession.manage;
import static testsupport.DemoSession.next;
import static testsupport.DemoSession.shown;

import android.app.Activity;
import android.view.View;

import com.belsavik.mobilebenefits.rki.R;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.DemoSession;

/** Issue 11: one-time transfers between cash and funds, each opened from the dashboard's "Manage investments". */
@RunWith(RobolectricTestRunner.class)
public class InvestmentsOneTimeTransferTest {

    @Before
    public void logIn() throws Exception {
        DemoSession.logInToSharedServer();
    }

    /**
     * Buy by current elections: more than the cash balance shows the threshold warning and goes nowhere; a valid
     * amount is summarised, posted, the disclaimer accepted, and the success screen's dismiss opens the dashboard.
     */
    @Test
    public void buyByCurrentElectionsReachesSuccess() throws Exception {
        Activity buy = manage("Invest cash by my elections");
        shown(buy, R.id.textview_investmentsonetimetransferbuycurrentelections_currentbalance);
        enter(buy, R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount, "2500",
                R.id.button_investmentsonetimetransferbuycurrentelections_next);
        assertEquals("Keep at least $100.00 in cash.", String.valueOf(((TextInputLayout) buy.findViewById(
                R.id.textinputlayout_investmentsonetimetransferbuycurrentelections_buydollaramount)).getError()));
        assertNull(shadowOf(buy).peekNextStartedActivity());

        enter(buy, R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount, "500",
                R.id.button_investmentsonetimetransferbuycurrentelections_next);
        Activity summary = next(buy);
        assertEquals("$500.00", shown(summary,
                R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buydollaramount).getText().toString());
        summary.findViewById(R.id.button_investmentsonetimetransferbuycurrentelectionstransactionsummary_next).performClick();
        Activity disclaimer = next(summary);
        shown(disclaimer, R.id.textview_acceptdocument_title);
        // the title is the screen's own; the document itself arrives with the fetch
        DemoSession.idleUntil(() -> disclaimer.findViewById(R.id.textview_acceptdocument_loading).getVisibility() == View.GONE);
        // the user reads the disclaimer to its end: the web view is pulled past its bottom edge
        Method overScrolled = View.class.getDeclaredMethod("onOverScrolled", int.class, int.class, boolean.class, boolean.class);
        overScrolled.setAccessible(true);
        overScrolled.invoke(disclaimer.findViewById(R.id.scrollingwebview_acceptdocument), 0, 100, false, true);
        disclaimer.findViewById(R.id.checkbox_acceptdocument_accept).performClick();
        disclaimer.findViewById(R.id.button_acceptdocument_submit).performClick();
        Activity success = next(disclaimer);
        DemoSession.idleUntil(() -> success.findViewById(R.id.button_investmentssuccess_dismiss) != null);
        success.findViewById(R.id.button_investmentssuccess_dismiss).performClick();
        Activity dashboard = next(success);
        assertEquals(InvestmentsDashboardActivity.class, dashboard.getClass());
        assertEquals("$12,450.00", shown(dashboard, R.id.textview_investmentsdashboard_investmentsbalance).getText().toString());
    }
}
