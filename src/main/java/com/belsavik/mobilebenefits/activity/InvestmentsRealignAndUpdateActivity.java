/*
 * Drives a realign-and-update flow in one fragment container: a list fragment, and a percent entry
 * fragment pushed over it. bindScreen either creates the list fragment or picks up the restored
 * one, then passes it the screen. Picking a list item replaces the list with the entry fragment
 * and records the swap on the back stack. On save, the entry fragment is popped synchronously and
 * the percent and index go to the list's setInputTextFieldValueUsingNewPercent.
 * bindFragmentListener registers this activity with both fragments. canGoBack and goBack expose
 * the entry fragment as a step that can be popped.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsRealignAndUpdateEnterPercentFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsRealignAndUpdateFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsRealignAndUpdateActivity
        extends ScreenActivity
        implements
        InvestmentsRealignAndUpdateFragment.InvestmentsRealignAndUpdateListener,
        InvestmentsRealignAndUpdateEnterPercentFragment.InvestmentsRealignAndUpdateEnterPercentListener,
        BaseActivity.BackNavigable
{
    /**
     * Survives between bindScreen calls so a non-resuming bind can hand the old instance to
     * transaction.remove before creating a replacement. Null when nothing was created or the
     * transaction threw.
     */
    private InvestmentsRealignAndUpdateFragment realignAndUpdateFragment;

    /**
     * True only if findFragmentById yields an InvestmentsRealignAndUpdateEnterPercentFragment for
     * fragment_container. Null counts as false.
     */
    private boolean isEnterPercentShowing()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (fragment instanceof InvestmentsRealignAndUpdateEnterPercentFragment);
    }

    /**
     * setContentView runs only if fragment_container is not yet in the view tree, so repeated
     * binds reuse the layout. The early return while the entry fragment is showing keeps a rebind
     * from adding a list fragment on top of it. In that case the list, held in the back stack, is
     * not rebound either.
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

        if (isEnterPercentShowing()) {
            return;
        }

        // A restored activity already has its fragments recreated by the fragment manager, so the
        // existing list fragment is fetched rather than added a second time.
        if (restoringFromSavedInstanceStateBundle)
        {
            realignAndUpdateFragment = (InvestmentsRealignAndUpdateFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        else
        {
            if (findViewById(R.id.fragment_container) != null)
            {
                // commitAllowingStateLoss lets this commit go through even after state was saved.
                // If the transaction throws, the field is cleared so no fragment is bound below.
                try
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (realignAndUpdateFragment != null)
                    {
                        transaction.remove(realignAndUpdateFragment);
                    }
                    realignAndUpdateFragment = new InvestmentsRealignAndUpdateFragment();
                    transaction.add(R.id.fragment_container, realignAndUpdateFragment);
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    realignAndUpdateFragment = null;
                }
            }
        }

        // A null field, from a failed transaction or an empty restored container, leaves the
        // screen unbound to any fragment.
        if (realignAndUpdateFragment != null)
        {
            realignAndUpdateFragment.bindScreen(screen);
        }
    }

    @Override
    public boolean canGoBack() {
        return isEnterPercentShowing();
    }

    @Override
    public void goBack() {
        // Asynchronous pop of the replace made on item selection, so the list fragment returns to
        // the container.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * A blocked item skips the entry fragment and opens a separate uri screen at
     * NavigationLevel.Other.
     */
    @Override // InvestmentsRealignAndUpdateFragment.InvestmentsRealignAndUpdateListener
    public void onInvestmentsRealignAndUpdateBlockedItemSelected(String uri, String title, String content)
    {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsRealignAndUpdateFragment.InvestmentsRealignAndUpdateListener
    public void onInvestmentsRealignAndUpdateItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, int totalPercent, int percentInitialValue, String percentHint, String percentHelperText, double percentMinValue, double percentMaxValue, int percentMaxLength)
    {
        Fragment fragment = InvestmentsRealignAndUpdateEnterPercentFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, totalPercent, percentInitialValue, percentHint, percentHelperText, percentMinValue, percentMaxValue, percentMaxLength);
        // Because the swap is on the back stack, both goBack and the save handler can bring the
        // list back by popping. commit, unlike commitAllowingStateLoss, throws after state is
        // saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override // InvestmentsRealignAndUpdateFragment.InvestmentsRealignAndUpdateListener
    public void onInvestmentsRealignAndUpdateResume()
    {
        // Restores the screen's title when the list comes back, because the entry fragment's
        // resume handler sets a different one.
        setToolbarTitle(getScreen().title);
    }

    @Override // InvestmentsRealignAndUpdateEnterPercentFragment.InvestmentsRealignAndUpdateEnterPercentListener
    public void onInvestmentsRealignAndUpdateEnterPercentDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsRealignAndUpdateEnterPercentFragment.InvestmentsRealignAndUpdateEnterPercentListener
    public void onInvestmentsRealignAndUpdateEnterPercentSaveButtonClick(String percentString, int index)
    {
        // Once popBackStackImmediate() has run, the container is checked again. The percent is applied only to an
        // InvestmentsRealignAndUpdateFragment found there.
        getSupportFragmentManager().popBackStackImmediate();
        // popBackStackImmediate finishes before returning, so this lookup reflects the restored
        // fragment rather than the entry fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsRealignAndUpdateFragment) {
            InvestmentsRealignAndUpdateFragment realignAndUpdateFragment = (InvestmentsRealignAndUpdateFragment) fragment;
            realignAndUpdateFragment.setInputTextFieldValueUsingNewPercent(percentString, index);
        }
    }

    @Override // InvestmentsRealignAndUpdateEnterPercentFragment.InvestmentsRealignAndUpdateEnterPercentListener
    public void onInvestmentsRealignAndUpdateEnterPercentResume(String toolbarTitle) {
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public void bindFragmentListener(Fragment f)
    {
        // Sets the listener only for this flow's list and entry fragment types; other fragments
        // pass through untouched.
        if (f instanceof InvestmentsRealignAndUpdateFragment) {
            ((InvestmentsRealignAndUpdateFragment) f).setListener(this);
        } else if (f instanceof InvestmentsRealignAndUpdateEnterPercentFragment) {
            ((InvestmentsRealignAndUpdateEnterPercentFragment) f).setListener(this);
        }
    }
}
