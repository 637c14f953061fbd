/*
 * Drives a bare signed-in activity through Robolectric's clock to check the logout after
 * inactivity. Moving the main looper forward by minutes fires the scheduled alarms, and the tests
 * watch which intent the application starts. Nothing starts before ten idle minutes, and the login
 * screen starts at ten. While paused, nothing starts until the activity resumes. User interaction
 * restarts the count, and showMessageOrLogout with no timeout pending only shows a dialog.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belsavik.mobilebenefits.broadcastreceiver.ExternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.rki.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.intents.AdvancedOptionsPrefs;

/**
 * The inactivity timeouts of a signed-in screen (BaseNonLoginActivity) and the logout they end in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    /** A signed-in screen with nothing of its own. */
    public static class SignedInActivity extends BaseNonLoginActivity {
    }

    /** Named, as LoginActivity is not compiled yet. */
    private static final String LOGIN_ACTIVITY = "com.belsavik.mobilebenefits.activity.LoginActivity";

    private Application app;
    private String timeoutMessage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The expected text is read from the app's own string resource, so the checks follow any
        // change to its wording.
        timeoutMessage = app.getString(R.string.all_logoutmessage_timeout);
        // alarms fire as the clock passes them
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @Test
    public void idleInTheAppForTenMinutesLogsOutAndTheLoginScreenShowsWhy() {
        Robolectric.buildActivity(SignedInActivity.class).setup();
        // Nine minutes pass and nothing starts, so the limit is more than nine minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertNull(shadowOf(app).getNextStartedActivity());

        // One more minute makes ten in all, and the logout starts the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LOGIN_ACTIVITY, login.getComponent().getClassName());
        // Masking keeps only these two flags, so other flags on the intent don't affect the check,
        // and both NEW_TASK and CLEAR_TOP must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

        // the screen the logout starts tells the user
        Robolectric.buildActivity(SignedInActivity.class, new Intent().putExtras(login)).setup();
        // Idled so the dialog that the new screen queues is showing before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(timeoutMessage, dialogMessage());
    }

    @Test
    public void useRestartsTheCountdown() {
        SignedInActivity activity = Robolectric.buildActivity(SignedInActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        // Interaction at minute nine restarts the countdown, so eighteen minutes pass in all but
        // only nine since the last use, and no logout is due.
        activity.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void timeoutInTheBackgroundLogsOutOnReturn() {
        ActivityController<SignedInActivity> controller = Robolectric.buildActivity(SignedInActivity.class).setup();
        // Pausing is the app moving to the background.
        controller.pause();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // pause swaps the in-app alarm for the background one
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(ExternalAlarmBroadcastReceiver.class.getName(), shadowOf(
                shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // Ten minutes is the full limit, so the background alarm has gone off by the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // nothing comes forward while the app is in the background
        assertNull(shadowOf(app).getNextStartedActivity());

        // Resuming acts on the timeout the background alarm left and starts the login screen, with
        // the reason in the LogoutMessage extra.
        controller.resume();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LOGIN_ACTIVITY, login.getComponent().getClassName());
        assertEquals(timeoutMessage, login.getStringExtra("LogoutMessage"));
        // acted on once: the next session starts afresh
        assertFalse(AdvancedOptionsPrefs.getInstance(app).isTimeout());
    }

    @Test
    public void withoutATimeoutTheMessageIsOnlyShown() {
        SignedInActivity activity = Robolectric.buildActivity(SignedInActivity.class).setup().get();
        // No timeout has gone off here, so the call shows the text and starts nothing.
        activity.showMessageOrLogout("Color preview enabled");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Color preview enabled", dialogMessage());
    }

    private static String dialogMessage() {
        // getLatestDialog returns the last dialog shown by any screen, so each test reads its own
        // newest message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
