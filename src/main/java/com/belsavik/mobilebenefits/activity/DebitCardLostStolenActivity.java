/*
 * Shows the lost-or-stolen debit card screen under a fixed title: each bindScreen call sets the
 * layout, restores the screen through the base class and replaces any fragment it added earlier
 * with a new one. The Screen object itself is not handed to the fragment.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.DebitCardLostStolenFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class DebitCardLostStolenActivity extends ScreenActivity
{
    private DebitCardLostStolenFragment debitCardLostStolenFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.all_debitcardloststolentitle));
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (debitCardLostStolenFragment != null)
                {
                    transaction.remove(debitCardLostStolenFragment);
                }

                debitCardLostStolenFragment = new DebitCardLostStolenFragment();

                transaction.add(R.id.fragment_container, debitCardLostStolenFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On failure the field is cleared, so the next bind does not try to remove a
                // fragment that was never added.
                debitCardLostStolenFragment = null;
            }

        }
    }
}
