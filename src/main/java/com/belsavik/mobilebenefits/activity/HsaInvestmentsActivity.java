package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class HsaInvestmentsActivity extends ScreenActivity implements BaseActivity.BackNavigable {
    /**
     * Null until bindScreen adds it, and null again if adding failed. canGoBack and goBack check it
     * for null before use.
     */
    private HsaInvestmentsFragment hsaInvestmentsFragment;

    //region Back navigation--------------------------------------------------------------------------
    /**
     * Go back within the investments fragment if possible. Otherwise, log out of investments and
     * fall back to the base class's back navigation.
     */
    @Override
    public void onBackPressed() {
        if (canGoBack()) {
            goBack();
        } else {
            // The investments logout is issued before the base back handling, so it runs even if
            // that handling finishes the activity.
            HsaInvestmentsFragment.InvestmentLogout(this);
            super.onBackPressed();
        }
    }

    //region BackNavigable
    @Override
    public boolean canGoBack() {
        return hsaInvestmentsFragment != null && hsaInvestmentsFragment.canGoBack();
    }

    @Override
    public void goBack() {
        if (hsaInvestmentsFragment != null) {
            hsaInvestmentsFragment.goBack();
        }
    }
    //endregion
    //endregion

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindScreen(Screen result, boolean restoringFromSavedInstanceStateBundle) {
        // Every bind resets the layout, clears the toolbar title and sets home navigation. Any
        // earlier fragment is replaced with a fresh one, which is never given the screen.
        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(null);
        navigateHome();
        restoreScreen(result);
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (hsaInvestmentsFragment != null) {
                    transaction.remove(hsaInvestmentsFragment);
                }
                hsaInvestmentsFragment = new HsaInvestmentsFragment();
                transaction.add(R.id.fragment_container, hsaInvestmentsFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                hsaInvestmentsFragment = null;
            }
        }
    }
    //endregion
}
