/*
 * Shows the debit card list under a fixed title; each bindScreen call sets the layout, restores
 * the screen via the base class and swaps any previously added fragment for a new one, without
 * passing the Screen to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.DebitCardsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class DebitCardsActivity extends ScreenActivity
{
    private DebitCardsFragment debitCardsFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.all_debitcardstitle));
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                // Removal and addition share one transaction, so after the commit only the new
                // fragment remains in the container.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (debitCardsFragment != null)
                {
                    transaction.remove(debitCardsFragment);
                }

                debitCardsFragment = new DebitCardsFragment();

                transaction.add(R.id.fragment_container, debitCardsFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                debitCardsFragment = null;
            }

        }
    }
}
