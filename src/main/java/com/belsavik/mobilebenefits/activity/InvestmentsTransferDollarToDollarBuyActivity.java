/*
 * Runs a dollar-amount buy flow in one fragment container. A buy list fragment is created or
 * recovered by bindScreen and bound to the screen. Picking a fund replaces the list with an amount
 * entry fragment and pushes the swap onto the back stack, with BigDecimal limits such as the
 * remaining amount passed along. Saving pops the entry fragment synchronously and gives the amount
 * text and its BigDecimal value to the list fragment. bindFragmentListener makes this activity the
 * listener of both fragments. canGoBack is true only while the entry fragment fills the container.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToDollarBuyFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.math.BigDecimal;

public class InvestmentsTransferDollarToDollarBuyActivity
        extends ScreenActivity
        implements
        InvestmentsTransferDollarToDollarBuyFragment.InvestmentsTransferDollarToDollarBuyListener,
        InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment.InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener,
        BaseActivity.BackNavigable
{
    /**
     * Held across bindScreen calls so the next non-resuming bind can pass the old instance to
     * transaction.remove. Null if none was created or the transaction threw.
     */
    private InvestmentsTransferDollarToDollarBuyFragment dollarToDollarBuyFragment;

    /**
     * True only when findFragmentById returns an
     * InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment for fragment_container. Null
     * gives false.
     */
    private boolean isEnterAmountShowing()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (fragment instanceof InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment);
    }

    /**
     * Inflates the layout only if fragment_container is absent, so later binds keep the same
     * views. While the amount entry fragment is showing, the method returns early. A rebind then
     * adds no buy fragment over it and skips binding the screen to the buy fragment, which sits in
     * the back stack until popped.
     */
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        if (findViewById(R.id.fragment_container) == null)
        {
            setContentView(R.layout.activity_fragment_container);
        }
        navigateHome();
        restoreScreen(screen);

        if (isEnterAmountShowing()) {
            return;
        }

        // The fragment manager recreates fragments on restore, so the buy fragment already in the
        // container is looked up and reused instead of adding a duplicate.
        if (restoringFromSavedInstanceStateBundle)
        {
            dollarToDollarBuyFragment = (InvestmentsTransferDollarToDollarBuyFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        else
        {
            if (findViewById(R.id.fragment_container) != null)
            {
                // commitAllowingStateLoss does not throw after state has been saved, unlike
                // commit. Any exception here nulls the field, so the screen is not bound below.
                try
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (dollarToDollarBuyFragment != null)
                    {
                        transaction.remove(dollarToDollarBuyFragment);
                    }
                    dollarToDollarBuyFragment = new InvestmentsTransferDollarToDollarBuyFragment();
                    transaction.add(R.id.fragment_container, dollarToDollarBuyFragment);
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    dollarToDollarBuyFragment = null;
                }
            }
        }

        // Null after a failed transaction or an empty restored container; nothing is bound then.
        if (dollarToDollarBuyFragment != null)
        {
            dollarToDollarBuyFragment.bindScreen(screen);
        }
    }

    @Override
    public boolean canGoBack() {
        return isEnterAmountShowing();
    }

    @Override
    public void goBack() {
        // An asynchronous pop that reverses the replace from fund selection, which returns the buy
        // fragment to the container.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Blocked funds do not open amount entry; they start a separate uri screen at
     * NavigationLevel.Other.
     */
    @Override // InvestmentsTransferDollarToDollarBuyFragment.InvestmentsTransferDollarToDollarBuyListener
    public void onInvestmentsTransferDollarToDollarBuyBlockedItemSelected(String uri, String title, String content)
    {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsTransferDollarToDollarBuyFragment.InvestmentsTransferDollarToDollarBuyListener
    public void onInvestmentsTransferDollarToDollarBuyItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal remainingDollarAmount, BigDecimal buyDollarAmountInitialValue, String buyDollarAmountHint, String buyDollarAmountHelperText, BigDecimal buyDollarAmountMinValue, int buyDollarAmountMaxLength)
    {
        // The order of arguments matches newInstance, with buyDollarAmountInitialValue before buyDollarAmountHint.
        // The sell screen places it after buyDollarAmountMinValue, so the two flows are not
        // interchangeable.
        Fragment fragment = InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, remainingDollarAmount, buyDollarAmountInitialValue, buyDollarAmountHint, buyDollarAmountHelperText, buyDollarAmountMinValue, buyDollarAmountMaxLength);
        // replace removes the buy fragment from the container and addToBackStack records it, so
        // goBack or save can restore it by popping. This plain commit throws if state was already
        // saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override // InvestmentsTransferDollarToDollarBuyFragment.InvestmentsTransferDollarToDollarBuyListener
    public void onInvestmentsTransferDollarToDollarBuyResume()
    {
        // The toolbar title comes from a string resource, not the screen's title, and is set each
        // time the buy fragment resumes. The entry fragment sets its own title when it resumes.
        setToolbarTitle(getString(R.string.investmentstransferdollartodollarbuy_toolbartitle));
    }

    @Override // InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment.InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener
    public void onInvestmentsTransferDollarToDollarBuyEnterDollarAmountDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment.InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener
    public void onInvestmentsTransferDollarToDollarBuyEnterDollarAmountSaveButtonClick(String amountString, BigDecimal amount)
    {
        // After popBackStackImmediate() the container is read again. The amount is applied only if it now holds
        // the buy fragment, otherwise it is discarded.
        getSupportFragmentManager().popBackStackImmediate();
        // popBackStackImmediate has completed, unlike popBackStack in goBack, so this lookup sees
        // the restored fragment. Both the text and the BigDecimal value are forwarded.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsTransferDollarToDollarBuyFragment) {
            InvestmentsTransferDollarToDollarBuyFragment dollarToDollarBuy = (InvestmentsTransferDollarToDollarBuyFragment) fragment;
            dollarToDollarBuy.setInputTextFieldValueUsingBuyDollarAmount(amountString, amount);
        }
    }

    @Override // InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment.InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener
    public void onInvestmentsTransferDollarToDollarBuyEnterDollarAmountResume(String toolbarTitle) {
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public void bindFragmentListener(Fragment f)
    {
        // Only the buy fragment and its amount entry fragment receive this activity as listener;
        // other fragments are ignored.
        if (f instanceof InvestmentsTransferDollarToDollarBuyFragment) {
            ((InvestmentsTransferDollarToDollarBuyFragment) f).setListener(this);
        } else if (f instanceof InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment) {
            ((InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment) f).setListener(this);
        }
    }
}
