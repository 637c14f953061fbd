/*
 * Binds a screen into a single auto-invest suspend fragment. A restore reuses the fragment found
 * in the container; a normal bind creates a new one in place of the previous instance. The
 * fragment then receives the same screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyAutoInvestSuspendFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
public class InvestmentsOneTimeTransferBuyAutoInvestSuspendActivity extends ScreenActivity {
    private InvestmentsOneTimeTransferBuyAutoInvestSuspendFragment autoInvestSuspendFragment;

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindScreen(Screen result, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is set only when the container is absent, so repeated binds do not rebuild
        // the views.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        // result must be non-null, since its title is read without a check.
        setToolbarTitle(result.title);
        navigateHome();
        restoreScreen(result);
        if (restoringFromSavedInstanceStateBundle) {
            // On a restore no transaction runs. An empty container leaves the field null, and
            // binding is then skipped.
            autoInvestSuspendFragment = (InvestmentsOneTimeTransferBuyAutoInvestSuspendFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (autoInvestSuspendFragment != null) {
                    transaction.remove(autoInvestSuspendFragment);
                }
                autoInvestSuspendFragment = new InvestmentsOneTimeTransferBuyAutoInvestSuspendFragment();
                transaction.add(R.id.fragment_container, autoInvestSuspendFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Clearing the field after a failed commit keeps the screen from being bound to a
                // fragment that was never added.
                autoInvestSuspendFragment = null;
            }
        }
        if (autoInvestSuspendFragment != null) {
            autoInvestSuspendFragment.bindScreen(result);
        }
    }
    //endregion
}
