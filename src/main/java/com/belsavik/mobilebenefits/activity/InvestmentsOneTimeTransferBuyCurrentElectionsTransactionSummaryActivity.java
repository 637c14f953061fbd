/*
 * Binds a current-elections transaction summary screen into one fragment. The toolbar title comes
 * from the first list returned for the summary query rather than from the screen title. On a
 * restore the existing fragment is reused; otherwise a new one replaces the old. The fragment then
 * receives the screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
public class InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryActivity extends ScreenActivity {
    private InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryFragment currentElectionsSummaryFragment;

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindScreen(Screen result, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is set only when no container exists yet, so later binds keep the current
        // views.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        // The title is read directly from what getFirstList returns, so result must be non-null
        // and must yield a list for this query key.
        setToolbarTitle(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreen", result).title);
        navigateHome();
        restoreScreen(result);
        if (restoringFromSavedInstanceStateBundle) {
            // A restore takes whatever fragment sits in the container. If it is empty, the field
            // stays null and the final bind is skipped.
            currentElectionsSummaryFragment = (InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (currentElectionsSummaryFragment != null) {
                    transaction.remove(currentElectionsSummaryFragment);
                }
                currentElectionsSummaryFragment = new InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryFragment();
                transaction.add(R.id.fragment_container, currentElectionsSummaryFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                // After a failed commit the field is cleared, so the screen is not bound to a
                // fragment that was never added.
                currentElectionsSummaryFragment = null;
            }
        }
        if (currentElectionsSummaryFragment != null) {
            currentElectionsSummaryFragment.bindScreen(result);
        }
    }
    //endregion
}
