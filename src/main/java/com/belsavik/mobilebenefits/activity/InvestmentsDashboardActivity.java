/*
 * Binds an investments dashboard screen. Each bind resets the layout, toolbar title and home
 * navigation, swaps in a new dashboard fragment and passes it the screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsDashboardFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsDashboardActivity extends ScreenActivity {
    private InvestmentsDashboardFragment investmentsDashboardFragment;

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // screen must be non-null because its title is read directly. Each bind replaces the
        // dashboard fragment, so state held by the old instance is dropped.
        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // After recreation the field starts null, while the fragment manager may have
                // restored a dashboard into the container. Taking that fragment over lets this
                // transaction remove it instead of leaving it next to the new one.
                if (investmentsDashboardFragment == null && restoringFromSavedInstanceStateBundle
                        && getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InvestmentsDashboardFragment) {
                    investmentsDashboardFragment = (InvestmentsDashboardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                }
                if (investmentsDashboardFragment != null) {
                    transaction.remove(investmentsDashboardFragment);
                }
                investmentsDashboardFragment = new InvestmentsDashboardFragment();
                transaction.add(R.id.fragment_container, investmentsDashboardFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed commit clears the field, so the screen is not bound to a fragment that
                // was never added.
                investmentsDashboardFragment = null;
            }
        }
        if (investmentsDashboardFragment != null) {
            investmentsDashboardFragment.bindScreen(screen);
        }
    }
    //endregion
}
