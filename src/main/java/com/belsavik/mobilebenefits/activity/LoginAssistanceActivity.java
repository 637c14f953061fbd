/*
 * Hosts a single fragment under a fixed toolbar title and passes it the server Screen each time
 * bindScreen runs.
 */
package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.fragment.LoginAssistanceFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class LoginAssistanceActivity extends ScreenActivity {

    // region Data Members
    private LoginAssistanceFragment currentFragment;
    // endregion

    // region Base Activity Overrides
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is set on every call here, not only when the container is missing.
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.loginassistance_title));

        navigateHome();

        restoreScreen(screen);

        // The restore flag is not read, so each call adds a fresh fragment and removes the
        // previous call's one in the same transaction. An exception leaves currentFragment null
        // and skips binding.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    ft.remove(currentFragment);
                }

                currentFragment = new LoginAssistanceFragment();
                ft.add(R.id.fragment_container, currentFragment);
                ft.commitAllowingStateLoss();
            }

            catch (Exception e) {
                e.printStackTrace();
                currentFragment = null;
            }
        }

        if (currentFragment != null) {
            currentFragment.bindScreen(screen);
        }
    }
    // endregion
}
