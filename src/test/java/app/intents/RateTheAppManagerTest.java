package app.intents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belsavik.mobilebenefits.rki.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTheAppManagerTest {

    private static final Uri RATE_URI = Uri.parse("market://details?id=com.belsavik.mobilebenefits.rki");

    private AppCompatActivity activity;
    private RateTheAppManager manager;

    /**
     * A manager on this test's own preferences (the app keeps one for the whole process), checked as the
     * app's start checks it and enabled as the settings screen enables it.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager = new RateTheAppManager(activity);
        manager.checkVersionChange();
        manager.setEnabled(true);
    }

    /** Records the successful actions, then asks for the prompt as a screen does after its post. */
    private int promptsAfter(int actions) {
        for (int i = 0; i < actions; i++) {
            manager.recordSuccessfulAction();
        }
        manager.showRatePopup(activity, RATE_URI);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Within 30 days of the first start, fewer than 5 successful actions give no prompt and the fifth does;
     * after "Maybe later" a new action within 30 days gives none again.
     */
    @Test
    public void promptShowsOnceTheConditionsHoldAndNotAgainWithin30Days() {
        assertEquals(0, promptsAfter(4));
        assertEquals(1, promptsAfter(1));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ratetheapp_message, activity.getString(R.string.ApplicationLabel)),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, promptsAfter(1));
    }

    /** "Rate now" opens the rate link, and this version asks no more, however many actions follow. */
    @Test
    public void rateNowOpensTheLinkAndEndsThePromptsForThisVersion() {
        assertEquals(1, promptsAfter(5));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(RATE_URI, opened.getData());

        assertEquals(1, promptsAfter(5));
    }
}
