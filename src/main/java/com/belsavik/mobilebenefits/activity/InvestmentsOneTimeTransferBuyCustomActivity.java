/*
 * Runs a two-step buy flow inside one fragment container: a list fragment where a fund is picked,
 * and an enter-dollar-amount fragment placed over it on the back stack. The list fragment reports
 * a selection through its listener, and the activity builds the amount fragment from those values
 * and swaps it in. When the amount is saved, the activity pops back and gives the fund code and
 * amount to the list fragment to fill its input field. The toolbar title follows whichever
 * fragment resumed last, and back navigation is claimed only while the amount fragment is showing.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferBuyCustomFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.math.BigDecimal;

public class InvestmentsOneTimeTransferBuyCustomActivity extends ScreenActivity implements InvestmentsOneTimeTransferBuyCustomFragment.InvestmentsOneTimeTransferBuyCustomListener, InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment.InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener, BaseActivity.BackNavigable {
    /**
     * Cached list fragment. It is not updated while the amount fragment fills the container, and
     * it is set to null if the add transaction throws.
     */
    private InvestmentsOneTimeTransferBuyCustomFragment contentFragment;

    /**
     * Looks at the fragment now in the container, not at the back stack, so the result turns false
     * as soon as a pop has actually run.
     */
    private boolean isEnterDollarAmountShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment;
    }

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is inflated only once, so a repeat bind keeps the existing views and
        // fragments.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        navigateHome();
        restoreScreen(screen);
        // While the amount fragment is in the container, list setup is skipped: the restore cast
        // below would fail on it, and a fresh add would put a second fragment in the container.
        // The list fragment is not rebound in that case.
        if (!isEnterDollarAmountShown()) {
            if (restoringFromSavedInstanceStateBundle) {
                // After recreation the fragment manager has already restored the list fragment, so
                // it is looked up instead of created. A null result just skips the bind below.
                contentFragment = (InvestmentsOneTimeTransferBuyCustomFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                if (findViewById(R.id.fragment_container) != null) {
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // Removing the earlier instance in the same transaction keeps a repeated
                        // bind from leaving two list fragments in the container.
                        if (contentFragment != null) {
                            ft.remove(contentFragment);
                        }
                        contentFragment = new InvestmentsOneTimeTransferBuyCustomFragment();
                        ft.add(R.id.fragment_container, contentFragment);
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing the field means the null check below skips binding a fragment
                        // that was never attached.
                        contentFragment = null;
                    }
                }
            }
            if (contentFragment != null) {
                contentFragment.bindScreen(screen);
            }
        }
    }

    @Override
    public boolean canGoBack() {
        return isEnterDollarAmountShown();
    }

    @Override
    public void goBack() {
        // The pop is asynchronous, so the list fragment replaces the amount fragment once the
        // manager runs its pending transactions.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountResume(String title) {
        setToolbarTitle(title);
    }

    @Override
    public void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountSaveButtonClick(String fundCode, BigDecimal buyDollarAmount) {
        // The pop runs synchronously so that the lookup on the next line already sees the restored
        // list fragment. After an asynchronous pop it would still find the amount fragment, and
        // the type check would drop the value.
        getSupportFragmentManager().popBackStackImmediate();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsOneTimeTransferBuyCustomFragment) {
            ((InvestmentsOneTimeTransferBuyCustomFragment) fragment).setInputTextFieldValueUsingBuyDollarAmount(fundCode, buyDollarAmount);
        }
    }

    @Override
    public void onInvestmentsOneTimeTransferBuyCustomItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal buyDollarAmountInitialValue, String buyDollarAmountHint, BigDecimal availableDollarAmount, String buyDollarAmountHelperText, String thresholdText, BigDecimal buyDollarAmountMinValue, int buyDollarAmountMaxLength, String warningMustBeMonetary, String warningMustBeGreater, String warningBelowThreshold){
        // Arguments are forwarded by position in the order they were received. Many neighbours
        // share the String type, so a swap would still compile but show the wrong text.
        InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment fragment = InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, buyDollarAmountInitialValue, buyDollarAmountHint, availableDollarAmount, buyDollarAmountHelperText, thresholdText, buyDollarAmountMinValue, buyDollarAmountMaxLength, warningMustBeMonetary, warningMustBeGreater, warningBelowThreshold);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // Putting the replace on the back stack lets goBack and the save handler bring the list
        // fragment back in place of the amount fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onInvestmentsOneTimeTransferBuyCustomResume() {
        Screen screen = getScreen();
        // The list step shows the screen title, while the amount step sets its own title on
        // resume, so returning to the list restores this title.
        setToolbarTitle(screen.title);
    }

    @Override
    public void bindFragmentListener(Fragment fragment) {
        // Only the two fragment types of this flow get this activity as their listener; any other
        // fragment is left untouched.
        if (fragment instanceof InvestmentsOneTimeTransferBuyCustomFragment) {
            ((InvestmentsOneTimeTransferBuyCustomFragment) fragment).setListener(this);
        } else if (fragment instanceof InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment) {
            ((InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment) fragment).setListener(this);
        }
    }
}
