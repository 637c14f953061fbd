/*
 * Hosts the sell current-elections step as a single fragment in the container and passes it the
 * screen, with the toolbar set from the screen's title. When the activity is recreated, the
 * fragment the manager restored is looked up; otherwise a new one is added, and in the same
 * transaction any cached earlier instance is removed.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferSellCurrentElectionsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsOneTimeTransferSellCurrentElectionsActivity extends ScreenActivity {
    private InvestmentsOneTimeTransferSellCurrentElectionsFragment contentFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);
        if (restoringFromSavedInstanceStateBundle) {
            // The container is expected to hold this fragment type after a restore; a null lookup
            // just skips the bind.
            contentFragment = (InvestmentsOneTimeTransferSellCurrentElectionsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            if (findViewById(R.id.fragment_container) != null) {
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    if (contentFragment != null) {
                        ft.remove(contentFragment);
                    }
                    contentFragment = new InvestmentsOneTimeTransferSellCurrentElectionsFragment();
                    ft.add(R.id.fragment_container, contentFragment);
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the field on failure keeps the final check from binding a fragment
                    // that was never added.
                    contentFragment = null;
                }
            }
        }
        if (contentFragment != null) {
            contentFragment.bindScreen(screen);
        }
    }
}
