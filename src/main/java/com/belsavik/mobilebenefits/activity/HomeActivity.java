/*
 * Runs the home screen as two panes: HomeFragment sits in the master container, and the details
 * pane holds one fragment tagged "DETAILS". While a details screen loads, a LoadingFragment tagged
 * "LOADING" is added to that pane. bindScreen builds the layout, adds and binds the home fragment,
 * and may start startup analytics. A details load goes through loadScreenFromUri, which gets
 * credentials from CredentialsHelper and sends a GET or a form POST; ScreenLoadCallback then
 * places the resulting fragment in the pane through showScreenFragment. A back press first lets a
 * BackNavigable details fragment step back, then pops details screens and reloads the one
 * revealed.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import auth.Credentials;
import app.dialogs.ErrorDialogFragment;
import app.intents.AnalyticsTracker;
import app.intents.ContentUtil;
import app.intents.FragmentHelper;
import utils.CredentialsHelper;
import app.pushregistration.FcmRegistrar;
import app.screenloader.ScreenLoader;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity.BackNavigable;
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.fragment.HomeFragment;
import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;
import com.belsavik.mobilebenefits.fragment.LoadingFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.LoadingIndicator;
import com.belsavik.mobilebenefits.webservice.RequestCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemMessage;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.AnalyticsBundleResult;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsBundle;

import java.util.HashMap;
import java.util.Map;

/*
    The main menu displayed at the top of the navigation stack.
*/
public class HomeActivity extends ScreenActivity {
    /**
     * Null until bindScreen adds a fragment, and reset to null if that commit throws, so
     * bindHomeScreen then skips binding it.
     */
    private HomeFragment homeFragment;

    //region Back navigation--------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Stays true unless the details fragment handles the press itself. A details fragment that
        // is not BackNavigable, or that is at its own first step, falls through to popping.
        boolean finishActivity = true;
        ScreenBaseFragment detailsFragment = getDetailsFragment();
        if (detailsFragment instanceof BackNavigable) {
            BackNavigable backNavigableFragment = (BackNavigable) detailsFragment;
            if (backNavigableFragment.canGoBack()) {
                backNavigableFragment.goBack();
                finishActivity = false;
            }
        }
        if (finishActivity) {
            // Passing 0 also drops any failed screens beneath the current one, and true reloads
            // whichever details screen is then on top.
            popDetailsScreens(true, 0);
        }
    }

    /**
     * The top details screen is finished first even when the pane holds no ScreenBaseFragment, in
     * which case finishWithScreenDefault receives null. With desiredNavigationLevel 0 it keeps
     * finishing while the screen on top is marked as a failed load; any other value stops after
     * the first. getDetailsFragment is read again after each call, so the loop ends only when what
     * remains is absent or not marked as failed.
     */
    private void popDetailsScreens(boolean refreshScreen, int desiredNavigationLevel) {
        ScreenBaseFragment screenFragment = getDetailsFragment();
        Screen screen = screenFragment != null ? screenFragment.getScreen() : null;
        finishWithScreenDefault(screen);
        if (desiredNavigationLevel == 0) {
            // If desiredNavigationLevel is 0, pop all unsuccessful screens from the back stack.
            screenFragment = getDetailsFragment();
            while (screenFragment != null && screenFragment.getIsGetDataUnsuccessful()) {
                screen = screenFragment.getScreen();
                finishWithScreenDefault(screen);
                screenFragment = getDetailsFragment();
            }
        }
        if (refreshScreen) {
            refreshDetailsScreen();
        }
    }

    /**
     * Copies the top screen's URI, view type, navigation level and previous form before popping
     * it, because the pop discards the fragment that holds them. The pop passes refreshScreen
     * false, which keeps this method from calling itself again. Example: backing out onto a list
     * screen pops that list and fetches it again from its stored URI with the same view type.
     * Screens that submit as forms are left in place, not reloaded.
     */
    private void refreshDetailsScreen() {
        Screen screen;
        ScreenBaseFragment screenFragment = getDetailsFragment();
        if (screenFragment != null) {
            // Only refresh the details screen if it is not a form.
            screen = screenFragment.getScreen();
            if (!ResourceHelper.getIsScreenSubmittableAsForm(screen)) {
                Uri uri = screenFragment.getUri();
                ScreenType viewType = screenFragment.getViewType();
                NavigationLevel navigationLevel = screenFragment.getNavigationLevel();
                Form previousScreenAsForm = screenFragment.getPreviousScreenAsForm();
                popDetailsScreens(false, 0); // Pop this screen, we are going to refresh it and push a new details screen with contents based on the result.
                loadScreenFromUri(uri, viewType, navigationLevel, previousScreenAsForm);
            }
        } else {
            // If the details fragment is the loading indicator, remove it.
            removeLoadingFragment();
        }
    }

    /**
     * Finds the loading pane by its tag and does nothing when it is absent. If the commit throws,
     * for example once the activity state is saved, the exception is printed and the loading
     * fragment stays.
     */
    private void removeLoadingFragment() {
        Fragment loadingIndicatorFragment = getSupportFragmentManager().findFragmentByTag("LOADING");
        if (loadingIndicatorFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(loadingIndicatorFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            try {
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Loading and binding home screen----------------------------------------------------------
    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        // The layout is set again on every bind, so the home fragment below is always newly
        // created and never reused.
        setContentView(R.layout.activity_home);
        ScreenLoader.applyScreen(this, screen);
        restoreScreen(screen);
        if (findViewById(R.id.framelayout_home_mastercontainer) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Removing the old instance in the same transaction keeps a rebind from stacking a
                // second home fragment in the master container.
                if (homeFragment != null) {
                    transaction.remove(homeFragment);
                }
                homeFragment = new HomeFragment();
                transaction.add(R.id.framelayout_home_mastercontainer, homeFragment);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                homeFragment = null;
            }
        }
        // Runs the add straight away so the home fragment is attached before bindHomeScreen passes
        // it the screen.
        getSupportFragmentManager().executePendingTransactions();
        bindHomeScreen(screen);
        // Push registration runs after binding, on every bind including restores.
        FcmRegistrar.registerDevice(this, screen, FragmentHelper.forActivity(this));
    }

    /**
     * This override and reloadScreen, like every override in the Overrides region, only call the
     * ScreenActivity version with the same arguments.
     */
    @Override
    protected void saveScreenState(@Nullable Bundle out) {
        super.saveScreenState(out);
    }

    @Override
    public void reloadScreen() {
        super.reloadScreen();
    }

    private void bindHomeScreen(Screen screen) {
        // Analytics are requested only when the stored startup bundle allows them; the loader
        // callback supplies the settings that hold the analytics URI. navigateTo(1) and the home
        // binding do not depend on that outcome.
        StartupAnalyticsBundle analyticsBundle = StartupBundleStore.getStartupAnalyticsBundle();
        if (analyticsBundle.analyticsAllowed) {
            ScreenLoader.load(this, screenLoader -> showStartupLink(analyticsBundle, screenLoader));
        }
        navigateTo(1);
        if (homeFragment != null) {
            homeFragment.bindScreen(screen);
        }
    }

    /**
     * Makes no request when the loader settings carry no analytics URI. Otherwise it requests
     * credentials for that URI and loads the bundle with them.
     */
    private void showStartupLink(StartupAnalyticsBundle analyticsBundle, ScreenLoader screenLoader) {
        Uri uri = screenLoader.getSettings().getAnalyticsUri();
        if (uri == null) {
            return;
        }
        String requestUri = uri.toString();
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), requestUri,
                (credentials, accessToken, cancel) -> loadAnalyticsBundle(requestUri, analyticsBundle, credentials, accessToken, cancel));
    }

    /**
     * A cancelled credential request is reported as a failed request, the same way an error reply
     * or an empty reply is handled below. Only a reply that has data reaches AnalyticsTracker,
     * together with the startup bundle.
     */
    private void loadAnalyticsBundle(String requestUri, StartupAnalyticsBundle analyticsBundle, @Nullable Credentials credentialsToUse, @Nullable String accessTokenToUse, boolean canceled) {
        if (canceled) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<AnalyticsBundleResult>().markError());
        } else {
            WebServiceClient.get(requestUri, AnalyticsBundleResult.class, false,
                    result -> handleAnalyticsBundleResult(analyticsBundle, result), accessTokenToUse, credentialsToUse);
        }
    }

    private void handleAnalyticsBundleResult(StartupAnalyticsBundle analyticsBundle, WebServiceResult<AnalyticsBundleResult> bundleResult) {
        if (bundleResult.hasError() || bundleResult.data == null) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<Screen>().markError());
        } else {
            AnalyticsBundleResult analyticsBundleResult = bundleResult.data;
            AnalyticsTracker.getInstance().track(analyticsBundleResult, analyticsBundle);
        }
    }
    //endregion

    //region Overrides---------------------------------------------------------------------------------
    @Override
    public void bindFragmentScreen(Screen screen) {
        super.bindFragmentScreen(screen);
    }

    @Override
    public LoadingIndicator displayLoadingView(LoadingViewType loadingViewType, Object... args) {
        return super.displayLoadingView(loadingViewType, args);
    }

    @Override
    public void finishSuccessfully() {
        super.finishSuccessfully();
    }

    @Override
    public Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap() {
        return super.getListItemOnClickBehaviorTypeToBehaviorMap();
    }

    @Override
    public void hideLoadingView() {
        super.hideLoadingView();
    }

    @Override
    public void launchScreenIntent(Uri uri, String title, ScreenType viewType, Form previousScreenAsForm, HashMap<String, String> parameters, int requestCode, NavigationLevel navigationLevel, String tag) {
        super.launchScreenIntent(uri, title, viewType, previousScreenAsForm, parameters, requestCode, navigationLevel, tag);
    }

    @Override
    public void postForm(byte[] body, Uri uri, LoadingViewType loadingViewType) {
        super.postForm(body, uri, loadingViewType);
    }
    //endregion

    //region Loading and binding details screen-------------------------------------------------------
    public void onListItemClicked(ListItem listItem) {
        // An item that carries a message never navigates: its title and text appear in an error
        // dialog instead. Items without a message start as top-level screens.
        NavigationLevel navigationLevel;
        if (listItem.listItemMessage == null) {
            navigationLevel = NavigationLevel.TopLevel;
            startListItem(listItem, navigationLevel);
        } else {
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            ListItemMessage listItemMessage = listItem.listItemMessage;
            dialogFragment.setMessage(listItemMessage.title, listItemMessage.text, false, false);
            showDialogFragment(dialogFragment);
        }
    }

    /**
     * The callback is built before the credential request, so it carries the view type, URI, level
     * and form through to the reply. A null previousScreenAsForm means a plain GET of the URI. A
     * form means its bytes are POSTed there, and the reply is the next screen.
     */
    private void loadScreenFromUri(Uri uri, ScreenType viewType, NavigationLevel navigationLevel, Form previousScreenAsForm) {
        // In the pane, tagged LOADING as refreshDetailsScreen removes it: the activity's loading
        // view would replace the whole content, pane included.
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.loadingViewType = LoadingViewType.Loading;
        getSupportFragmentManager().beginTransaction().add(R.id.framelayout_home_detailscontainer, loadingFragment, "LOADING").commit();
        ScreenLoadCallback<Screen, HomeActivity> callback = new ScreenLoadCallback<>(this, viewType, uri, navigationLevel, previousScreenAsForm);
        if (previousScreenAsForm == null) {
            CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri.toString(),
                    (credentials, accessToken, cancel) -> loadScreenForUri(uri, callback, credentials, accessToken, cancel));
        } else {
            CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri.toString(),
                    (credentials, accessToken, cancel) -> loadScreenWithForm(uri, previousScreenAsForm, callback, credentials, accessToken, cancel));
        }
    }

    /**
     * A cancelled credential request removes the pane's loading view and reports a failure.
     * Otherwise the screen is fetched with whatever credentials or token came back; either may be
     * null.
     */
    private void loadScreenForUri(Uri uri, ScreenLoadCallback<Screen, HomeActivity> callback, @Nullable Credentials credentialsToUse, @Nullable String accessTokenToUse, boolean canceled) {
        if (canceled) {
            removeLoadingFragment();
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<Screen>().markError());
        } else {
            WebServiceClient.get(uri.toString(), Screen.class, true, callback, accessTokenToUse, credentialsToUse);
        }
    }

    /**
     * Works like loadScreenForUri, except that the previous screen's form is serialised with
     * toByteArray and sent as the POST body.
     */
    private void loadScreenWithForm(Uri uri, @NonNull Form previousScreenAsForm, ScreenLoadCallback<Screen, HomeActivity> callback, @Nullable Credentials credentialsToUse, @Nullable String accessTokenToUse, boolean canceled) {
        if (canceled) {
            removeLoadingFragment();
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<Screen>().markError());
        } else {
            WebServiceClient.post(uri.toString(), previousScreenAsForm.toByteArray(), Screen.class, true, false, callback, accessTokenToUse, credentialsToUse);
        }
    }

    /**
     * Keeps the request context so the reply can build the matching details fragment; the stored
     * form becomes that fragment's previous form.
     */
    private static class ScreenLoadCallback <TResult, TActivity extends HomeActivity> extends RequestCallback<TResult, TActivity> {
        ScreenType viewType;
        Uri uri;
        NavigationLevel navigationLevel;
        Form form;

        ScreenLoadCallback(TActivity activity, ScreenType viewType, Uri uri, NavigationLevel navigationLevel, Form form) {
            super(activity);
            this.viewType = viewType;
            this.uri = uri;
            this.navigationLevel = navigationLevel;
            this.form = form;
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<TResult> result, TActivity activity) {
            // A null result reaches showScreenFragment as a null screen, and the fragment is then
            // built without any content bound.
            Screen screen = null;
            if (result != null) {
                screen = (Screen) result.data;
            }
            ((HomeActivity) activity).showScreenFragment(screen, viewType, uri, false, navigationLevel, form);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<TResult> result, TActivity activity) {
            // result.loginResult is read without a null check, so an unsuccessful result must
            // carry a login result. For the two permission statuses, a placeholder fragment marked
            // as a failed load is pushed first, so a later back press with level 0 pops it along
            // with the failed chain.
            String status = result.loginResult.getStatus();
            if ("HSATransactionPermissionsRequired".equals(status) ||
                    "UsernamePasswordPermissionsRequired".equals(status)) {
                ((HomeActivity) activity).showScreenFragment(null, viewType, uri, true, NavigationLevel.Other, form);
            }
            // The pane's loading view goes with the failed load, so Home shows under the error.
            ((HomeActivity) activity).removeLoadingFragment();
            activity.handleObjectFromUnsuccessfulRequest(result);
        }
    }

    /**
     * A Generic type is replaced by the form type read from the screen's content, but only when a
     * screen arrived; with no screen, Generic is kept and passed to ContentUtil as is.
     */
    private void showScreenFragment(Screen result, ScreenType viewType, Uri uri, boolean isGetDataUnsuccessful, NavigationLevel navigationLevel, Form previousScreenAsForm) {
        if (result != null && viewType == ScreenType.Generic) {
            viewType = ContentUtil.getForm(result.content);
        }
        Fragment fragment = ContentUtil.fragmentFor(viewType);
        // Base screen fragments keep the URI, type, failure flag, level and form, which
        // popDetailsScreens and refreshDetailsScreen read back later.
        if (fragment instanceof ScreenBaseFragment) {
            ScreenBaseFragment screenBaseFragment = (ScreenBaseFragment) fragment;
            if (result != null) {
                screenBaseFragment.bindScreen(result);
            }
            screenBaseFragment.setUri(uri);
            screenBaseFragment.setViewType(viewType);
            screenBaseFragment.setIsGetDataUnsuccessful(isGetDataUnsuccessful);
            screenBaseFragment.setNavigationLevel(navigationLevel);
            screenBaseFragment.setPreviousScreenAsForm(previousScreenAsForm);
        } else if (fragment instanceof HsaTransactionAccountsFragment && uri != null) {
            Bundle args = new Bundle();
            args.putString("HsaTransactionAccountsUri", uri.toString());
            fragment.setArguments(args);
        } else if (fragment instanceof AcceptDocumentFragment) {
            Bundle args = new Bundle();
            switch (viewType) {
                case HsaContributionDisclaimer:
                    args.putString("TitleId", "");
                    args.putString("DocumentUri", uri.toString());
                    args.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
                    break;
                case HsaDistributionDisclaimer:
                    args.putString("TitleId", "");
                    args.putString("DocumentUri", uri.toString());
                    args.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
                    break;
                case Agreement:
                    args.putString("TitleId", result.title);
                    args.putString("DocumentUri", uri.toString());
                    break;
            }
            fragment.setArguments(args);
        }
        // Every details fragment is pushed with allowRollback true, so each one adds a back stack
        // entry.
        replaceDetailsFragment(fragment, true);
    }

    /**
     * Removes the old DETAILS fragment in the same transaction that adds the new one under that
     * tag, so getDetailsFragment afterwards finds the new fragment. A commit that throws is
     * printed and swallowed, and the pane stays unchanged.
     */
    private void replaceDetailsFragment(Fragment fragment, boolean allowRollback) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (allowRollback) {
            transaction.addToBackStack(null);
        }
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("DETAILS");
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        transaction.add(R.id.framelayout_home_detailscontainer, fragment, "DETAILS");
        try {
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the pane is empty and when it holds a fragment that is not a
     * ScreenBaseFragment. The loading view uses its own tag and is never returned here.
     */
    private ScreenBaseFragment getDetailsFragment() {
        Fragment result = getSupportFragmentManager().findFragmentByTag("DETAILS");
        if (result instanceof ScreenBaseFragment) {
            return (ScreenBaseFragment) result;
        }
        return null;
    }
    //endregion
}
