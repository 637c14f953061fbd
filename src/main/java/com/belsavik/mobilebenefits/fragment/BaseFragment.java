package com.belsavik.mobilebenefits.fragment;

import androidx.fragment.app.Fragment;

import app.intents.AnalyticsTracker;

/**
 * The app's fragments: each reports itself to analytics when it shows, under its screen key.
 */
public class BaseFragment extends Fragment {

    /** The name analytics knows this screen by; null reports nothing. */
    public String getAnalyticsScreenKey() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String key = getAnalyticsScreenKey();
        if (key != null) {
            AnalyticsTracker.getInstance().trackScreen(key);
        }
    }
}
