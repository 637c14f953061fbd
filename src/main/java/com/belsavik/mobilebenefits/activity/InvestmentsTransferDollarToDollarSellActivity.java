/*
 * Runs a dollar-amount sell flow in one fragment container. A sell list fragment is added or
 * recovered in bindScreen and given the screen. Choosing a fund replaces it with an amount entry
 * fragment on the back stack, passing BigDecimal minimum and maximum limits and a balance error
 * text. When the amount is saved, the entry fragment is popped at once and the list fragment
 * receives both the amount string and its BigDecimal value. bindFragmentListener wires both
 * fragments to this activity. canGoBack and goBack treat the entry fragment as a step to pop.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsTransferDollarToDollarSellFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.math.BigDecimal;

public class InvestmentsTransferDollarToDollarSellActivity
        extends ScreenActivity
        implements
        InvestmentsTransferDollarToDollarSellFragment.InvestmentsTransferDollarToDollarSellListener,
        InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment.InvestmentsTransferDollarToDollarSellEnterDollarAmountListener,
        BaseActivity.BackNavigable
{
    /**
     * Persists between bindScreen calls so a fresh bind can give the old instance to transaction.remove
     * first. Null when none exists or the transaction threw.
     */
    private InvestmentsTransferDollarToDollarSellFragment dollarToDollarSellFragment;

    /**
     * True only if findFragmentById returns an
     * InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment for fragment_container. Null
     * gives false.
     */
    private boolean isEnterAmountShowing()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (fragment instanceof InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment);
    }

    /**
     * The container layout is inflated only when missing, so rebinding keeps the same views. If
     * the amount entry fragment occupies the container, the method stops early. No sell fragment
     * is then added over it, and the sell fragment waiting in the back stack is not rebound to the
     * screen.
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

        // On restore the fragment manager has already rebuilt the sell fragment in the container,
        // so it is fetched and reused rather than added again.
        if (restoringFromSavedInstanceStateBundle)
        {
            dollarToDollarSellFragment = (InvestmentsTransferDollarToDollarSellFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        else
        {
            if (findViewById(R.id.fragment_container) != null)
            {
                // commitAllowingStateLoss allows the commit even after state was saved. If
                // anything here throws, the field becomes null and binding below is skipped.
                try
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (dollarToDollarSellFragment != null)
                    {
                        transaction.remove(dollarToDollarSellFragment);
                    }
                    dollarToDollarSellFragment = new InvestmentsTransferDollarToDollarSellFragment();
                    transaction.add(R.id.fragment_container, dollarToDollarSellFragment);
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    dollarToDollarSellFragment = null;
                }
            }
        }

        // The field is null when the transaction failed or restore found nothing, and then no
        // fragment receives the screen.
        if (dollarToDollarSellFragment != null)
        {
            dollarToDollarSellFragment.bindScreen(screen);
        }
    }

    @Override
    public boolean canGoBack() {
        return isEnterAmountShowing();
    }

    @Override
    public void goBack() {
        // Asynchronous pop of the replace made on fund selection, putting the sell fragment back
        // in the container.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Blocked funds skip amount entry and open a separate uri screen at NavigationLevel.Other.
     */
    @Override // InvestmentsTransferDollarToDollarSellFragment.InvestmentsTransferDollarToDollarSellListener
    public void onInvestmentsTransferDollarToDollarSellBlockedItemSelected(String uri, String title, String content)
    {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsTransferDollarToDollarSellFragment.InvestmentsTransferDollarToDollarSellListener
    public void onInvestmentsTransferDollarToDollarSellItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal sellDollarAmountInitialValue, String sellDollarAmountHint, String sellDollarAmountHelperText, BigDecimal sellDollarAmountMinValue, BigDecimal sellDollarAmountMaxValue, String balanceOverErrorText, int sellDollarAmountMaxLength)
    {
        // Unlike the buy flow, sellDollarAmountMaxValue comes after sellDollarAmountMinValue and balanceOverErrorText is added.
        // Arguments are passed in exactly this order to newInstance.
        Fragment fragment = InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, sellDollarAmountInitialValue, sellDollarAmountHint, sellDollarAmountHelperText, sellDollarAmountMinValue, sellDollarAmountMaxValue, balanceOverErrorText, sellDollarAmountMaxLength);
        // With the swap on the back stack, goBack or save can restore the sell fragment by
        // popping. Plain commit throws if state has been saved already.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override // InvestmentsTransferDollarToDollarSellFragment.InvestmentsTransferDollarToDollarSellListener
    public void onInvestmentsTransferDollarToDollarSellResume()
    {
        // Sets a fixed resource title on each resume of the sell fragment, replacing the title the
        // entry fragment set on its own resume.
        setToolbarTitle(getString(R.string.investmentstransferdollartodollarsell_toolbartitle));
    }

    @Override // InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment.InvestmentsTransferDollarToDollarSellEnterDollarAmountListener
    public void onInvestmentsTransferDollarToDollarSellEnterDollarAmountDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment.InvestmentsTransferDollarToDollarSellEnterDollarAmountListener
    public void onInvestmentsTransferDollarToDollarSellEnterDollarAmountSaveButtonClick(String amountString, BigDecimal amount)
    {
        // After popBackStackImmediate() the container is checked again. The amount reaches the sell fragment only
        // if that is what the container now holds.
        getSupportFragmentManager().popBackStackImmediate();
        // popBackStackImmediate runs synchronously, unlike goBack's pop, so findFragmentById
        // already sees the restored fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsTransferDollarToDollarSellFragment) {
            InvestmentsTransferDollarToDollarSellFragment dollarToDollarSell = (InvestmentsTransferDollarToDollarSellFragment) fragment;
            dollarToDollarSell.setInputTextFieldValueUsingSellDollarAmount(amountString, amount);
        }
    }

    @Override // InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment.InvestmentsTransferDollarToDollarSellEnterDollarAmountListener
    public void onInvestmentsTransferDollarToDollarSellEnterDollarAmountResume(String toolbarTitle) {
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public void bindFragmentListener(Fragment f)
    {
        // Only this flow's sell and amount entry fragments are given this activity as listener;
        // any other fragment is left alone.
        if (f instanceof InvestmentsTransferDollarToDollarSellFragment) {
            ((InvestmentsTransferDollarToDollarSellFragment) f).setListener(this);
        } else if (f instanceof InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment) {
            ((InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment) f).setListener(this);
        }
    }
}
