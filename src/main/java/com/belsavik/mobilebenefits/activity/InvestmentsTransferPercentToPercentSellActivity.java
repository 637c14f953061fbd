/*
 * Manages a two-step sell flow in one fragment container. The list fragment is bound to the server
 * Screen. Selecting a fund pushes an enter-percent fragment carrying its labels, details-button
 * data and percent limits. Saving pops that fragment immediately and writes the amount and integer
 * percent into the list fragment. Back navigation and the toolbar title both depend on which
 * fragment currently fills the container.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.InvestmentsTransferPercentToPercentSellEnterPercentFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsTransferPercentToPercentSellFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsTransferPercentToPercentSellActivity extends ScreenActivity implements InvestmentsTransferPercentToPercentSellFragment.InvestmentsTransferPercentToPercentSellListener, InvestmentsTransferPercentToPercentSellEnterPercentFragment.InvestmentsTransferPercentToPercentSellEnterPercentListener, BaseActivity.BackNavigable {

    // region Data Members
    private InvestmentsTransferPercentToPercentSellFragment currentFragment;
    // endregion

    // region Private Routines
    private boolean isEnterPercentSellShown() {
        // This looks at the live container content, so it becomes false as soon as the entry
        // fragment is popped. An empty container also gives false.
        return (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InvestmentsTransferPercentToPercentSellEnterPercentFragment);
    }
    // endregion

    // region Base Activity Overrides
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // Inflation is conditional so that a repeated bindScreen call keeps the existing views and
        // the fragments attached to them.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }

        navigateHome();

        restoreScreen(screen);

        // The enter-percent fragment keeps its own state while it is on top
        if (isEnterPercentSellShown()) {
            // Leaving early skips the fetch and the bind, so currentFragment is unchanged. The
            // list fragment sits on the back stack under the entry fragment.
            return;
        }

        if (restoringFromSavedInstanceStateBundle) {
            // The restored list fragment is picked up from the container rather than added again.
            // An empty container gives null and skips the bind.
            currentFragment = (InvestmentsTransferPercentToPercentSellFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        else if (findViewById(R.id.fragment_container) != null) {
            // Any earlier list fragment is removed in the same transaction as the new one is
            // added. An exception nulls currentFragment so nothing is bound.
            try {
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    ft.remove(currentFragment);
                }

                currentFragment = new InvestmentsTransferPercentToPercentSellFragment();
                ft.add(R.id.fragment_container, currentFragment);
                ft.commitAllowingStateLoss();
            }

            catch (Exception e) {
                e.printStackTrace();
                currentFragment = null;
            }
        }

        if (currentFragment != null) {
            currentFragment.bindScreen(screen);
        }
    }
    // endregion

    // region BackNavigable Overrides
    @Override
    public boolean canGoBack() {
        // Example: with only the list fragment showing this is false. After a fund is selected it
        // is true, until goBack pops the entry fragment.
        return isEnterPercentSellShown();
    }

    @Override
    public void goBack() {
        getSupportFragmentManager().popBackStack();
    }
    // endregion

    // region Listener Events
    @Override
    public void onInvestmentsTransferPercentToPercentSellBlockedItemSelected(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsTransferPercentToPercentSellEnterPercentDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsTransferPercentToPercentSellEnterPercentResume(String pageTitle) {
        setToolbarTitle(pageTitle);
    }

    @Override
    public void onInvestmentsTransferPercentToPercentSellEnterPercentSaveButtonClick(String sellAmount, int sellPercent) {
        // The pop has to complete before the lookup. Otherwise the entry fragment would still be
        // found, and the sell amount and percent would be lost.
        getSupportFragmentManager().popBackStackImmediate();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsTransferPercentToPercentSellFragment) {
            ((InvestmentsTransferPercentToPercentSellFragment) fragment).setInputTextFieldValueUsingSellPercent(sellAmount, sellPercent);
        }
    }

    @Override
    public void onInvestmentsTransferPercentToPercentSellItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, int percentInitialValue, String percentHint, String percentHelperText, double percentMinValue, double percentMaxValue, int percentMaxLength) {
        // Unlike the buy flow, no total percent is passed. The remaining arguments go through
        // unchanged in the factory's order.
        InvestmentsTransferPercentToPercentSellEnterPercentFragment enterAmountFragment = InvestmentsTransferPercentToPercentSellEnterPercentFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, percentInitialValue, percentHint, percentHelperText, percentMinValue, percentMaxValue, percentMaxLength);

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The unnamed back stack entry created with this replace is what popping later reverses,
        // bringing the list fragment back.
        ft.replace(R.id.fragment_container, enterAmountFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onInvestmentsTransferPercentToPercentSellResume() {
        // This resource title comes back each time the list fragment resumes. The entry fragment
        // supplies its own page title instead.
        setToolbarTitle(getString(R.string.investmentstransferpercenttopercentsell_toolbartitle));
    }
    // endregion

    // region BaseActivity Listener Overrides
    @Override
    public void bindFragmentListener(Fragment fragment) {
        // A fragment of any other type is ignored and gets no listener.
        if (fragment instanceof InvestmentsTransferPercentToPercentSellFragment) {
            ((InvestmentsTransferPercentToPercentSellFragment) fragment).setListener(this);
        }
        else if (fragment instanceof InvestmentsTransferPercentToPercentSellEnterPercentFragment) {
            ((InvestmentsTransferPercentToPercentSellEnterPercentFragment) fragment).setListener(this);
        }
    }
    // endregion
}
