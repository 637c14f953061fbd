/*
 * Shows the claims-requiring-receipts screen: each bindScreen call sets the layout and the toolbar
 * title from the screen, swaps any fragment it added earlier for a new one, and passes the screen
 * to that fragment.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.ClaimsRequiringReceiptsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ClaimsRequiringReceiptsActivity extends ScreenActivity
{
    private ClaimsRequiringReceiptsFragment claimsFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                // Removing the previously held fragment in the same transaction keeps repeated
                // binds from stacking fragments in the container.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (claimsFragment != null)
                {
                    transaction.remove(claimsFragment);
                }

                claimsFragment = new ClaimsRequiringReceiptsFragment();

                transaction.add(R.id.fragment_container, claimsFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                claimsFragment = null;
            }

        }

        if (claimsFragment != null)
        {
            // commitAllowingStateLoss schedules the transaction rather than running it, so the
            // fragment gets the screen before it is attached.
            claimsFragment.bindScreen(screen);
        }
    }
}
