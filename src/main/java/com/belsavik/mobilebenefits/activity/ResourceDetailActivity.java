/*
 * Binds a resource detail screen: it tracks the screen, sets the container layout and title, and
 * places a fresh ResourceDetailFragment that then receives the screen. Each bind replaces the
 * fragment kept from the previous bind.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.ResourceDetailFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import app.intents.AnalyticsTracker;

public class ResourceDetailActivity extends ScreenActivity {

    private ResourceDetailFragment detailFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        if (screen != null) {
            AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);
        }

        setContentView(R.layout.activity_fragment_container);
        if (screen != null) {
            setToolbarTitle(screen.title);
        }
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                if (detailFragment != null) {
                    fragmentTransaction.remove(detailFragment);
                }

                detailFragment = new ResourceDetailFragment();

                fragmentTransaction.add(R.id.fragment_container, detailFragment);
                // commitAllowingStateLoss only schedules the transaction, so the fragment is not
                // yet attached when bindScreen is called below.
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                // When the transaction throws, the field is cleared so the screen is not bound to
                // that fragment.
                detailFragment = null;
            }
        }

        if (detailFragment != null) {
            detailFragment.bindScreen(screen);
        }
    }
}
