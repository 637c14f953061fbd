/*
 * Shows a transaction-success fragment under a fixed toolbar title, and sends both Back and the
 * toolbar's home item to the home screen through ScreenLoader.
 */
package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.fragment.InvestmentsSuccessFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import app.screenloader.ScreenLoader;

import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class InvestmentsSuccessActivity
        extends ScreenActivity
{
    private InvestmentsSuccessFragment successFragment;

    /**
     * Unlike the other screens, setContentView runs on every bind and there is no restore branch.
     * Each bind therefore adds a fresh success fragment, removing the held one first. The screen
     * is not passed to the fragment.
     */
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);
        configureToolbar(getString(R.string.investmentssuccess_transactionsuccessful), false, true);
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (successFragment != null)
                {
                    transaction.remove(successFragment);
                }
                successFragment = new InvestmentsSuccessFragment();
                transaction.add(R.id.fragment_container, successFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                successFragment = null;
            }
        }
    }

    /**
     * Takes the home uri from the loader's settings and starts that screen.
     */
    private void handleExitConfirmation(ScreenLoader sl) {
        startUriScreen(sl.getSettings().getHomeUri());
    }

    /**
     * super is not called, so default Back handling is replaced. ScreenLoader.load gets a callback
     * that opens the home uri through handleExitConfirmation.
     */
    @Override
    public void onBackPressed()
    {
        final InvestmentsSuccessActivity activity = this;
        ScreenLoader.load(this, sl -> activity.handleExitConfirmation(sl));
    }

    /** The toolbar's close leads home as Back does, rather than back to the disclaimer. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
