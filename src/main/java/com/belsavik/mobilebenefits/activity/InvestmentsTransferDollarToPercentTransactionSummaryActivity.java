/*
 * Hosts a single fragment under a fixed toolbar title and passes it the server Screen. bindScreen
 * reuses the restored fragment or adds a new one. There is no back navigation and no listener
 * wiring.
 */
package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToPercentTransactionSummaryFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsTransferDollarToPercentTransactionSummaryActivity extends ScreenActivity {

    // region Data Members
    private InvestmentsTransferDollarToPercentTransactionSummaryFragment currentFragment;
    // endregion

    // region Base Activity Overrides
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }

        // The title is set on every call, before the fragment is found or created, instead of from
        // a fragment resume callback.
        setToolbarTitle(getString(R.string.investmentstransferdollartopercenttransactionsummary_toolbartitle));

        navigateHome();

        restoreScreen(screen);

        if (restoringFromSavedInstanceStateBundle) {
            // On restore the existing fragment is taken from the container. An empty container
            // gives null and skips binding.
            currentFragment = (InvestmentsTransferDollarToPercentTransactionSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        else if (findViewById(R.id.fragment_container) != null) {
            // An earlier fragment is removed in the same transaction. Any exception nulls
            // currentFragment so nothing is bound.
            try {
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    ft.remove(currentFragment);
                }

                currentFragment = new InvestmentsTransferDollarToPercentTransactionSummaryFragment();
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
