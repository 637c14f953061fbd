/*
 * Runs a two-step sell flow in one fragment container. A list fragment is bound to the server
 * Screen, and a dollar-amount entry fragment is pushed over it when a fund is picked. The entry
 * fragment reports back a string amount and a BigDecimal percent. The activity pops the entry
 * fragment synchronously and passes both values to the list fragment. canGoBack, goBack and the
 * toolbar titles all key off which of the two fragments is currently in the container.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToPercentSellFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.math.BigDecimal;

public class InvestmentsTransferDollarToPercentSellActivity extends ScreenActivity implements InvestmentsTransferDollarToPercentSellFragment.InvestmentsTransferDollarToPercentSellListener, InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment.InvestmentsTransferDollarToPercentSellEnterDollarAmountListener, BaseActivity.BackNavigable {

    // region Data Members
    private InvestmentsTransferDollarToPercentSellFragment currentFragment;
    // endregion

    // region Private Routines
    private boolean isEnterDollarAmountShown() {
        // This reads the fragment currently in the container, so it turns false as soon as the
        // entry fragment is popped. An empty container gives null, which also gives false.
        return (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment);
    }
    // endregion

    // region Base Activity Overrides
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is inflated only when the container is missing, so a second bindScreen call
        // keeps the views the fragments are attached to.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }

        navigateHome();

        restoreScreen(screen);

        // The enter-amount fragment keeps its own state while it is on top
        if (isEnterDollarAmountShown()) {
            // Exiting early skips both fetching and binding, so currentFragment keeps whatever it
            // held before. The list fragment stays on the back stack beneath the entry fragment.
            return;
        }

        if (restoringFromSavedInstanceStateBundle) {
            // The restored fragment is taken from the container instead of adding a second one. If
            // the container is empty the cast gives null and the final bind is skipped.
            currentFragment = (InvestmentsTransferDollarToPercentSellFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        else if (findViewById(R.id.fragment_container) != null) {
            // Any list fragment from an earlier call is removed in the same transaction that adds
            // the new one. If anything throws, currentFragment is nulled so the screen is not
            // bound.
            try {
                androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    ft.remove(currentFragment);
                }

                currentFragment = new InvestmentsTransferDollarToPercentSellFragment();
                ft.add(R.id.fragment_container, currentFragment);
                ft.commitAllowingStateLoss();
            }

            catch (Exception e) {
                e.printStackTrace();
                currentFragment = null;
            }
        }

        if (currentFragment != null) {
            // The screen is handed over right away, while the commit above is only scheduled and
            // has not yet run.
            currentFragment.bindScreen(screen);
        }
    }
    // endregion

    // region BackNavigable Overrides
    @Override
    public boolean canGoBack() {
        // Example: the list fragment alone gives false. Picking a fund puts the entry fragment on
        // top, giving true, and goBack then pops it.
        return isEnterDollarAmountShown();
    }

    @Override
    public void goBack() {
        getSupportFragmentManager().popBackStack();
    }
    // endregion

    // region Listener Events
    @Override
    public void onInvestmentsTransferDollarToPercentSellBlockedItemSelected(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsTransferDollarToPercentSellEnterDollarAmountDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsTransferDollarToPercentSellEnterDollarAmountResume(String pageTitle) {
        setToolbarTitle(pageTitle);
    }

    @Override
    public void onInvestmentsTransferDollarToPercentSellEnterDollarAmountSaveButtonClick(String sellAmount, BigDecimal sellPercent) {
        // The pop must run synchronously so the lookup below finds the list fragment. With the
        // asynchronous popBackStack the entry fragment would still be found, and the amount and
        // percent would go nowhere.
        getSupportFragmentManager().popBackStackImmediate();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsTransferDollarToPercentSellFragment) {
            ((InvestmentsTransferDollarToPercentSellFragment) fragment).setInputTextFieldValueUsingSellDollarAmount(sellAmount, sellPercent);
        }
    }

    /**
     * Besides the labels and details-button data, a fund carries BigDecimal initial, minimum and
     * maximum amounts, an over-balance error text and a maximum input length. All of these are
     * forwarded to the entry fragment.
     */
    @Override
    public void onInvestmentsTransferDollarToPercentSellItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal sellDollarAmountInitialValue, String sellDollarAmountHint, String sellDollarAmountHelperText, BigDecimal sellDollarAmountMinValue, BigDecimal sellDollarAmountMaxValue, String balanceOverErrorText, int sellDollarAmountMaxLength) {
        // Arguments go straight through in newInstance's parameter order, where sellDollarAmountMinValue comes
        // after sellDollarAmountHelperText and not next to sellDollarAmountInitialValue. Many of them are Strings, so a swapped pair
        // still compiles.
        InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment enterAmountFragment = InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, sellDollarAmountInitialValue, sellDollarAmountHint, sellDollarAmountHelperText, sellDollarAmountMinValue, sellDollarAmountMaxValue, balanceOverErrorText, sellDollarAmountMaxLength);

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The replace with an unnamed back stack entry is what lets both goBack and the save
        // handler restore the list fragment by popping.
        ft.replace(R.id.fragment_container, enterAmountFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onInvestmentsTransferDollarToPercentSellResume() {
        // This uses a fixed resource title, while the entry fragment passes its own on resume, so
        // the toolbar matches the fragment last resumed.
        setToolbarTitle(getString(R.string.investmentstransferdollartopercentsell_toolbartitle));
    }
    // endregion

    // region BaseActivity Listener Overrides
    @Override
    public void bindFragmentListener(Fragment fragment) {
        if (fragment instanceof InvestmentsTransferDollarToPercentSellFragment) {
            ((InvestmentsTransferDollarToPercentSellFragment) fragment).setListener(this);
        }
        else if (fragment instanceof InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment) {
            ((InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment) fragment).setListener(this);
        }
    }
    // endregion
}
