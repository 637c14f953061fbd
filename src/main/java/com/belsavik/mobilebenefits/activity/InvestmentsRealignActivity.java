/*
 * Runs a percent realignment flow in one fragment container. bindScreen adds or recovers a list
 * fragment and binds the screen to it. When an item is picked, a percent entry fragment replaces
 * the list on the back stack. bindFragmentListener makes this activity the listener of both
 * fragments, so picks, blocked items, details buttons and resumes come back here as calls. Saving
 * pops the entry fragment at once and hands the percent and its index to the list. While the entry
 * fragment fills the container, canGoBack is true and goBack pops it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.InvestmentsRealignEnterPercentFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsRealignFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsRealignActivity
        extends ScreenActivity
        implements
        InvestmentsRealignFragment.InvestmentsRealignListener,
        InvestmentsRealignEnterPercentFragment.InvestmentsRealignEnterPercentListener,
        BaseActivity.BackNavigable
{
    /**
     * Kept across bindScreen calls, so a later non-resuming bind passes the previous instance to
     * transaction.remove before making a new one. Null if none was created or the transaction threw.
     */
    private InvestmentsRealignFragment realignFragment;

    /**
     * True only when findFragmentById returns an InvestmentsRealignEnterPercentFragment for
     * fragment_container. Null or any other fragment gives false.
     */
    private boolean isEnterPercentShowing()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (fragment instanceof InvestmentsRealignEnterPercentFragment);
    }

    /**
     * Inflates the container layout only when it is missing, so a repeated bind keeps the current
     * views. If the entry fragment is on screen, the method returns early. A rebind then adds no
     * second list fragment over it and does not bind the screen to the list, which stays in the
     * back stack until popped.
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

        // On restore, the fragment manager has already recreated the list fragment in the
        // container, so that instance is looked up and reused instead of adding a duplicate.
        if (restoringFromSavedInstanceStateBundle)
        {
            realignFragment = (InvestmentsRealignFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        else
        {
            if (findViewById(R.id.fragment_container) != null)
            {
                // Unlike commit, commitAllowingStateLoss does not throw once the activity state
                // has been saved. Any other exception here leaves the field null, which skips the
                // bind below.
                try
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (realignFragment != null)
                    {
                        transaction.remove(realignFragment);
                    }
                    realignFragment = new InvestmentsRealignFragment();
                    transaction.add(R.id.fragment_container, realignFragment);
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    realignFragment = null;
                }
            }
        }

        // The field is null when the transaction failed or restore found nothing, and then the
        // screen is bound to no fragment.
        if (realignFragment != null)
        {
            realignFragment.bindScreen(screen);
        }
    }

    @Override
    public boolean canGoBack() {
        return isEnterPercentShowing();
    }

    /**
     * popBackStack is asynchronous. It undoes the replace done on item selection, which brings the
     * list fragment back.
     */
    @Override
    public void goBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override // InvestmentsRealignFragment.InvestmentsRealignListener
    public void onInvestmentsRealignBlockedItemSelected(String uri, String title, String content)
    {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsRealignFragment.InvestmentsRealignListener
    public void onInvestmentsRealignItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, int totalPercent, int percentInitialValue, String percentHint, String percentHelperText, double percentMinValue, double percentMaxValue, int percentMaxLength)
    {
        Fragment fragment = InvestmentsRealignEnterPercentFragment.newInstance(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, totalPercent, percentInitialValue, percentHint, percentHelperText, percentMinValue, percentMaxValue, percentMaxLength);
        // replace takes the list out of the container and addToBackStack records that, so a later
        // pop restores it. Plain commit throws if state was already saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override // InvestmentsRealignFragment.InvestmentsRealignListener
    public void onInvestmentsRealignResume()
    {
        // Puts the screen's own title back when the list resumes, because the entry fragment sets
        // its own title on resume.
        setToolbarTitle(getScreen().title);
    }

    @Override // InvestmentsRealignEnterPercentFragment.InvestmentsRealignEnterPercentListener
    public void onInvestmentsRealignEnterPercentDetailsButtonClick(String uri, String title, String content) {
        startUriStringScreen(uri, title, content, BaseActivity.NavigationLevel.Other);
    }

    @Override // InvestmentsRealignEnterPercentFragment.InvestmentsRealignEnterPercentListener
    public void onInvestmentsRealignEnterPercentSaveButtonClick(String percentString, int index)
    {
        // After popBackStackImmediate() the container is read again. The new percent is applied only if it now
        // holds an InvestmentsRealignFragment, otherwise it is dropped.
        getSupportFragmentManager().popBackStackImmediate();
        // This pop is synchronous, unlike the one in goBack, so the lookup already sees the
        // fragment the back stack restored.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsRealignFragment) {
            InvestmentsRealignFragment realignFragment = (InvestmentsRealignFragment) fragment;
            realignFragment.setInputTextFieldValueUsingNewPercent(percentString, index);
        }
    }

    @Override // InvestmentsRealignEnterPercentFragment.InvestmentsRealignEnterPercentListener
    public void onInvestmentsRealignEnterPercentResume(String toolbarTitle) {
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public void bindFragmentListener(Fragment f)
    {
        // Only the list and entry fragments of this flow get this activity as listener; any other
        // fragment is ignored.
        if (f instanceof InvestmentsRealignFragment) {
            ((InvestmentsRealignFragment) f).setListener(this);
        } else if (f instanceof InvestmentsRealignEnterPercentFragment) {
            ((InvestmentsRealignEnterPercentFragment) f).setListener(this);
        }
    }
}
