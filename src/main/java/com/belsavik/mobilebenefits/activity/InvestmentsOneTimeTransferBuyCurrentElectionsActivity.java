/*
 * Binds a current-elections screen into one fragment in the container. On a restore it reuses the
 * fragment the manager kept; otherwise it creates a fresh one and removes any earlier instance.
 * The fragment then gets the screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyCurrentElectionsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
public class InvestmentsOneTimeTransferBuyCurrentElectionsActivity extends ScreenActivity {
    private InvestmentsOneTimeTransferBuyCurrentElectionsFragment currentElectionsFragment;

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is inflated only while the container is missing, so a second bind keeps the
        // current views.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        // screen must be non-null because its title is read directly.
        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);
        if (restoringFromSavedInstanceStateBundle) {
            // Restoring takes the fragment already in the container. If there is none, the field
            // is null and the final bind does nothing.
            currentElectionsFragment = (InvestmentsOneTimeTransferBuyCurrentElectionsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (currentElectionsFragment != null) {
                    transaction.remove(currentElectionsFragment);
                }
                currentElectionsFragment = new InvestmentsOneTimeTransferBuyCurrentElectionsFragment();
                transaction.add(R.id.fragment_container, currentElectionsFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed commit clears the field, so the final bind is skipped.
                currentElectionsFragment = null;
            }
        }
        if (currentElectionsFragment != null) {
            currentElectionsFragment.bindScreen(screen);
        }
    }
    //endregion
}
