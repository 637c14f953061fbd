/*
 * Binds a screen into a single auto-invest change fragment. On a restore, the fragment the manager
 * brought back is reused; otherwise a new one replaces any earlier instance. In either case the
 * fragment receives the screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyAutoInvestChangeFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
public class InvestmentsOneTimeTransferBuyAutoInvestChangeActivity extends ScreenActivity {
    private InvestmentsOneTimeTransferBuyAutoInvestChangeFragment autoInvestChangeFragment;

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is inflated only when the container is missing, so a later bind keeps the
        // existing views.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        // screen must be non-null because its title is read directly.
        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);
        if (restoringFromSavedInstanceStateBundle) {
            // When restoring, whatever sits in the container is taken as is. If nothing is there,
            // the field becomes null and the final bind is skipped.
            autoInvestChangeFragment = (InvestmentsOneTimeTransferBuyAutoInvestChangeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (autoInvestChangeFragment != null) {
                    transaction.remove(autoInvestChangeFragment);
                }
                autoInvestChangeFragment = new InvestmentsOneTimeTransferBuyAutoInvestChangeFragment();
                transaction.add(R.id.fragment_container, autoInvestChangeFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the commit throws, the field is cleared so the final bind is skipped.
                autoInvestChangeFragment = null;
            }
        }
        if (autoInvestChangeFragment != null) {
            autoInvestChangeFragment.bindScreen(screen);
        }
    }
    //endregion
}
