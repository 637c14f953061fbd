/*
 * Shows the debit card details screen under a fixed title: each bindScreen call sets the layout,
 * restores the screen through the base class and swaps any fragment it added earlier for a new
 * one. Unlike the sibling screens, the Screen object is not passed to the fragment here.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.DebitCardDetailsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class DebitCardDetailsActivity extends ScreenActivity
{
    private DebitCardDetailsFragment debitCardDetailsFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.all_debitcarddetailstitle));
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                // The old fragment is removed in the same transaction that adds the new one, so
                // repeated binds leave a single fragment.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (debitCardDetailsFragment != null)
                {
                    transaction.remove(debitCardDetailsFragment);
                }

                debitCardDetailsFragment = new DebitCardDetailsFragment();

                transaction.add(R.id.fragment_container, debitCardDetailsFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                debitCardDetailsFragment = null;
            }

        }
    }
}
