/*
 * Runs a two-step sell flow in one fragment container: a fund list fragment, and an
 * enter-dollar-amount fragment placed over it on the back stack. A normal selection builds the
 * amount fragment from the list's values and swaps it in, while a blocked item opens a separate
 * URI screen instead. Saving the amount pops back and passes the fund code and amount to the list
 * fragment to fill its input field. The toolbar title follows whichever fragment resumed last, and
 * back navigation is claimed only while the amount fragment is showing.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsOneTimeTransferSellCustomFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.math.BigDecimal;

public class InvestmentsOneTimeTransferSellCustomActivity extends ScreenActivity implements InvestmentsOneTimeTransferSellCustomFragment.InvestmentsOneTimeTransferSellCustomListener, InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment.InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener, BaseActivity.BackNavigable {
    /**
     * Cached list fragment. It is left unchanged while the amount fragment fills the container,
     * and it is nulled if the add transaction throws.
     */
    private InvestmentsOneTimeTransferSellCustomFragment contentFragment;

    /**
     * Checks the fragment now in the container rather than the back stack, so it becomes false
     * once a pop has run.
     */
    private boolean isEnterDollarAmountShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment;
    }

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is set only on the first bind; later binds find the container and keep what
        // is in it.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        navigateHome();
        restoreScreen(screen);
        // With the amount fragment showing, list setup is skipped, because the restore cast would
        // fail on it and a fresh add would put a second fragment in the container. The list
        // fragment is not rebound then.
        if (!isEnterDollarAmountShown()) {
            if (restoringFromSavedInstanceStateBundle) {
                // After recreation the manager has already restored the list fragment, so it is
                // fetched rather than created. A null result skips the bind.
                contentFragment = (InvestmentsOneTimeTransferSellCustomFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                if (findViewById(R.id.fragment_container) != null) {
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // The old instance is removed in the same transaction as the add, so a
                        // repeated bind leaves only one list fragment.
                        if (contentFragment != null) {
                            ft.remove(contentFragment);
                        }
                        contentFragment = new InvestmentsOneTimeTransferSellCustomFragment();
                        ft.add(R.id.fragment_container, contentFragment);
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed transaction clears the field, so the check below skips binding.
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
        // The pop is asynchronous; the list fragment comes back once pending transactions run.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onInvestmentsOneTimeTransferSellCustomBlockedItemSelected(String uri, String title, String content) {
        // A blocked item goes to startUriStringScreen and never touches this activity's fragment
        // back stack, unlike a normal selection.
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountResume(String title) {
        setToolbarTitle(title);
    }

    @Override
    public void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountSaveButtonClick(String fundCode, BigDecimal sellDollarAmount) {
        // The pop must run synchronously so that the next lookup finds the list fragment. After an
        // asynchronous pop the amount fragment would still be found, and the type check would drop
        // the value.
        getSupportFragmentManager().popBackStackImmediate();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsOneTimeTransferSellCustomFragment) {
            ((InvestmentsOneTimeTransferSellCustomFragment) fragment).setInputTextFieldValueUsingSellDollarAmount(fundCode, sellDollarAmount);
        }
    }

    @Override
    public void onInvestmentsOneTimeTransferSellCustomItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal sellDollarAmountInitialValue, String sellDollarAmountHint, String sellDollarAmountHelperText, BigDecimal sellDollarAmountMinValue, BigDecimal sellDollarAmountMaxValue, String instructions, int sellDollarAmountMaxLength, String warningMustBeMonetary, String warningExceedMax, String warningLiquidation, String warningBelowMinimum){
        // The values are forwarded by position in the received order, including the minimum,
        // maximum and the warning texts. Adjacent Strings or BigDecimals swapped by mistake would
        // still compile.
        InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment fragment = InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, sellDollarAmountInitialValue, sellDollarAmountHint, sellDollarAmountHelperText, sellDollarAmountMinValue, sellDollarAmountMaxValue, instructions, sellDollarAmountMaxLength, warningMustBeMonetary, warningExceedMax, warningLiquidation, warningBelowMinimum);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // Adding the replace to the back stack is what lets goBack and the save handler restore
        // the list fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onInvestmentsOneTimeTransferSellCustomResume() {
        Screen screen = getScreen();
        // The list step shows the screen title. The amount step sets its own title on resume, so
        // popping back resets it here.
        setToolbarTitle(screen.title);
    }

    @Override
    public void bindFragmentListener(Fragment fragment) {
        // Only this flow's two fragment types get this activity as their listener; other fragments
        // are ignored.
        if (fragment instanceof InvestmentsOneTimeTransferSellCustomFragment) {
            ((InvestmentsOneTimeTransferSellCustomFragment) fragment).setListener(this);
        } else if (fragment instanceof InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment) {
            ((InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment) fragment).setListener(this);
        }
    }
}
