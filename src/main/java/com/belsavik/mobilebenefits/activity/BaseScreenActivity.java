package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.io.Serializable;

/**
 * The base of ScreenActivity, the activity of a screen the server describes. An activity that
 * shows its screen in a fragment draws nothing itself, but still makes the screen its own, so that
 * back, saving the state and reloading see it.
 */
public abstract class BaseScreenActivity extends BaseNonLoginActivity {

    /** Makes the screen the one this activity shows, without drawing it; null for none. */
    public void restoreScreen(Screen screen) {
        restoreScreenFromState(screen);
    }

    /** Keeps the screen (restored from state, or handed on) as the one shown. */
    abstract void restoreScreenFromState(Serializable savedScreen);
}
