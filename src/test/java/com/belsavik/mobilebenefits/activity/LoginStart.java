/*
 * Runs the app headlessly under Robolectric and prints what each screen shows. It starts a stub
 * server, points the app's service URL at it, installs a Play services package record, and
 * launches the login screen from a launcher intent. After each step it runs the main looper for a
 * while and prints the visible texts of the current screen and of any showing dialog. If logging
 * in starts another activity, that activity is built from the started intent and printed as well,
 * and a runtime failure while building it is printed rather than ending the run. The server is
 * stopped in a finally block whatever happens.
 */
package com.belsavik.mobilebenefits.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsavik.mobilebenefits.rki.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.intents.AdvancedOptionsPrefs;
import stub.StubServer;

/**
 * The README's start (not part of the test run: mvn -q test -Dtest=LoginStart): the app from its
 * launcher intent against the stub server on this machine, logged in as the demo user, printing
 * what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStart {

    @Test
    public void start() throws Exception {
        // The app is pointed at server.url() below, so it follows whatever address the server
        // reports.
        StubServer server = StubServer.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // This must happen before LoginActivity is built, so that its first service calls
            // reach the stub server.
            AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
            // a phone with Play services (stubs/playservices checks the package)
            PackageInfo playServices = new PackageInfo();
            // The name and version code are the Play services client library's own constants, so a
            // check of the installed package against them finds it present.
            playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
            playServices.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            shadowOf(context.getPackageManager()).installPackage(playServices);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() drives the activity through create, start and resume, so its views exist and
            // its startup work has been queued.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
            settle();
            print(login);

            ((TextView) login.findViewById(R.id.textinputedittext_login_username)).setText("demo");
            ((TextView) login.findViewById(R.id.textinputedittext_login_password)).setText("benefits1");
            System.out.println("(Log In as demo)");
            // Printing before settling shows the screen right after the tap. The screen is printed
            // again below only if nothing was started.
            login.findViewById(R.id.button_login_primarybutton).performClick();
            print(login);
            settle();

            // This takes the started intent off the shadow's queue, so a later call would not
            // return it again.
            Intent next = shadowOf(login).getNextStartedActivity();
            // If no activity was started, the login screen is printed once more after settling,
            // showing what it ended with, such as an error dialog.
            if (next == null) {
                print(login);
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            System.out.println("(" + login.getClass().getSimpleName() + " starts " + type.getSimpleName() + ")");
            try {
                // Building the activity from the same intent passes the extras that login put on
                // it.
                Activity home = Robolectric.buildActivity(type, next).setup().get();
                settle();
                print(home);
            } catch (RuntimeException e) {
                // the start reports what stops a screen instead of ending there
                System.out.println("== " + type.getSimpleName() + " stopped: " + e);
            }
        } finally {
            server.stop();
        }
    }

    /** Two seconds of the main looper: the web service answers on its own thread. */
    private static void settle() throws InterruptedException {
        // Each pass runs the main looper's queued tasks and then sleeps, which gives the service
        // thread time to post its results. 200 passes of 10 ms come to about two seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // The latest dialog may be one that was already dismissed, so it is only printed while
        // isShowing() is true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    /** The visible texts in screen order: labels, buttons, typed text and the input fields' hints. */
    private static void collect(View view, List<String> texts) {
        // isShown() is false when the view or any ancestor is hidden, and returning here skips the
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A TextInputLayout is also a ViewGroup, so after its bracketed hint the recursion below
        // still adds the text typed in its edit field.
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            texts.add("[" + ((TextInputLayout) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth first in child order, so parents come before their children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
