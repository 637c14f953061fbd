package com.belsavik.mobilebenefits.fragment;

import androidx.fragment.app.Fragment;

import app.intents.AnalyticsTracker;

/**
 * The app's fragments: each reports itself to analytics when it shows, under the name its data
 * gives (a server screen's, a chart's) or else its own screen key.
 */
public class BaseFragment extends Fragment {

    /** The name the shown data gives the screen for analytics; null for none. */
    public String getAnalyticsScreenName() {
        return null;
    }

    /** The name analytics knows this screen by; null reports nothing. */
    public String getAnalyticsScreenKey() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String name = getAnalyticsScreenName() != null ? getAnalyticsScreenName() : getAnalyticsScreenKey();
        if (name != null) {
            AnalyticsTracker.getInstance().trackScreen(name);
        }
    }
}
