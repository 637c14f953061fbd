/*
 * Shows expense options under the screen's own title. On a bind after recreation it reuses the
 * fragment the fragment manager restored, keeping that fragment's state; otherwise it swaps any
 * earlier fragment for a new one. Either way the screen is then passed to the fragment.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.ExpenseOptionsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ExpenseOptionsActivity extends ScreenActivity
{
    private ExpenseOptionsFragment expenseOptionsFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);

        if (restoringFromSavedInstanceStateBundle)
        {
            // If the manager restored no fragment into the container, the field is null and the
            // binding below is skipped.
            expenseOptionsFragment = (ExpenseOptionsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        else if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (expenseOptionsFragment != null)
                {
                    transaction.remove(expenseOptionsFragment);
                }

                expenseOptionsFragment = new ExpenseOptionsFragment();

                transaction.add(R.id.fragment_container, expenseOptionsFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                expenseOptionsFragment = null;
            }

        }

        if (expenseOptionsFragment != null)
        {
            // On a fresh add the commit is asynchronous, so the fragment gets the screen before it
            // is attached.
            expenseOptionsFragment.bindScreen(screen);
        }
    }
}
