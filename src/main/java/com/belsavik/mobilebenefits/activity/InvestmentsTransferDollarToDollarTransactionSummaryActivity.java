/*
 * Shows a transaction summary fragment in the shared container under a fixed toolbar title. It
 * creates the fragment on a fresh bind, reuses the restored one otherwise, and then passes it the
 * screen.
 */
package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToDollarTransactionSummaryFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import androidx.fragment.app.FragmentTransaction;

public class InvestmentsTransferDollarToDollarTransactionSummaryActivity
        extends ScreenActivity
{
    /**
     * Kept between binds so a non-resuming bind passes the previous instance to transaction.remove
     * before creating another. Null after a failed transaction.
     */
    private InvestmentsTransferDollarToDollarTransactionSummaryFragment transactionSummaryFragment;

    /**
     * The toolbar title comes from a string resource and is set on each bind, before navigateHome
     * and restoreScreen run. There is no entry fragment or back stack here, so a non-restoring
     * bind simply removes any held instance and adds a new one in one transaction.
     */
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        if (findViewById(R.id.fragment_container) == null)
        {
            setContentView(R.layout.activity_fragment_container);
        }
        setToolbarTitle(getString(R.string.investmentstransferdollartodollartransactionsummary_toolbartitle));
        navigateHome();
        restoreScreen(screen);

        // The fragment manager has already recreated the summary fragment on restore, so it is
        // looked up rather than added again as a duplicate.
        if (restoringFromSavedInstanceStateBundle)
        {
            transactionSummaryFragment = (InvestmentsTransferDollarToDollarTransactionSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        else
        {
            if (findViewById(R.id.fragment_container) != null)
            {
                // commitAllowingStateLoss tolerates a saved state. Other failures null the field,
                // so the bind below is skipped.
                try
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (transactionSummaryFragment != null)
                    {
                        transaction.remove(transactionSummaryFragment);
                    }
                    transactionSummaryFragment = new InvestmentsTransferDollarToDollarTransactionSummaryFragment();
                    transaction.add(R.id.fragment_container, transactionSummaryFragment);
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    transactionSummaryFragment = null;
                }
            }
        }

        if (transactionSummaryFragment != null)
        {
            transactionSummaryFragment.bindScreen(screen);
        }
    }
}
