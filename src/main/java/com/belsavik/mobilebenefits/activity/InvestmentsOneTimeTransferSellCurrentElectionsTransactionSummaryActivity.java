/*
 * Shows the sell current-elections transaction summary through one fragment in the container that
 * is bound to the screen. The toolbar title is taken from the first list under the summary key in
 * the screen, not from screen.title. After recreation the restored fragment is reused; otherwise
 * any cached one is removed while a fresh one is added, and binding follows.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

public class InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryActivity extends ScreenActivity {
    private InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryFragment contentFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        // The title comes from the list stored under this summary key, and it is set before any
        // fragment work.
        setToolbarTitle(ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreen", screen).title);
        navigateHome();
        restoreScreen(screen);
        if (restoringFromSavedInstanceStateBundle) {
            // The cast relies on the restored container holding the summary fragment; a null
            // result only skips binding.
            contentFragment = (InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            if (findViewById(R.id.fragment_container) != null) {
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    if (contentFragment != null) {
                        ft.remove(contentFragment);
                    }
                    contentFragment = new InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryFragment();
                    ft.add(R.id.fragment_container, contentFragment);
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null field here makes the last check skip the bind after a failed
                    // transaction.
                    contentFragment = null;
                }
            }
        }
        if (contentFragment != null) {
            contentFragment.bindScreen(screen);
        }
    }
}
