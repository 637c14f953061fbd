/*
 * Renders a server-supplied Screen as lists in a ListView and handles the actions on that screen.
 * These actions are submitting the screen as a form, paging in more list items, picking dates and
 * choices, and attaching files. A submit posts the form bytes with credentials, and
 * PostFragmentFormRequestCallback then branches on the screen's content name. Depending on the
 * name it opens a follow-up screen, finishes or logs out, or uploads the attached files one at a
 * time before an optional finalize post and completion. Picked files come back through
 * onActivityResult and are added to the screen as list items. The owning activity, which must
 * implement IOwningActivity, handles dialogs, loading views and file slots, and the screen or its
 * uri, the uri, the view type and the previous form are kept across recreation through the
 * instance bundle.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.onclicklistener.ActionNavigationListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionOnClickListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionSubmitListener;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.LoadingIndicator;
import com.belsavik.mobilebenefits.webservice.RequestCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.LinkedResourceInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.ErrorPositioner;
import com.belsavik.mobilebenefits.adapter.ScreenListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.login.LoginResultHandler;
import app.dialogs.DatePickerDialogFragment;
import app.dialogs.ErrorDialogFragment;
import app.dialogs.ListDialogFragment;
import utils.BarcodeUtils;
import utils.CredentialsHelper;
import utils.DocumentFileHelper;
import app.intents.AdvancedOptionsPrefs;
import app.intents.ColorManager;
import app.intents.FeatureFlags;
import app.intents.FileSlotManager.FileSlot;
import app.intents.FileUtils;
import app.intents.FragmentHelper;
import app.intents.IntentFactory;
import app.intents.LoadingMessages;
import app.intents.RateTheAppManager;
import helpers.ReceiptSubmission;
import app.intents.TokenManager;
import fingerprint.LoginFlow;
import app.screenloader.AppSettings;
import app.screenloader.ScreenLoader;
import com.belsavik.mobilebenefits.activity.StartupBundleStore;
import dagger.hilt.android.AndroidEntryPoint;

import javax.inject.Inject;

@AndroidEntryPoint(BaseFragment.class)
public abstract class ScreenBaseFragment extends Hilt_ScreenBaseFragment implements DatePickerDialogFragment.DateSetCallback {

    /**
     * The screen being shown. It can be null after recreation when only its uri was saved, and
     * bindScreen then reloads it from savedScreenUri. It is package-visible so subclasses can read
     * it directly.
     */
    Screen screen;
    /**
     * Root view searched by getView(int), so it must be set before any lookup through that method.
     */
    View view;
    /**
     * Set in onAttach. Nearly every dialog, loading view and file-slot operation in this class
     * goes through it, so the fragment only works while attached.
     */
    private IOwningActivity owningActivity;
    private ScreenType viewType;
    private NavigationLevel navigationLevel;
    /**
     * Uri restored from the bundle when the whole screen was not saved. bindScreen(null) passes it
     * to reloadScreen to fetch the screen again.
     */
    private String savedScreenUri;
    private Uri uri;
    private boolean isGetDataUnsuccessful;
    /**
     * Created lazily on the first bind and reused afterwards. The same object is cast to
     * OnItemClickListener, OnScrollListener, ErrorPositioner and ScreenListAdapter, so whatever
     * getNewBaseAdapter returns must implement all of these.
     */
    private BaseAdapter baseAdapter;
    /**
     * The bundle given to onCreate, kept only when the fragment is being re-created.
     */
    private Bundle savedInstanceState;
    /**
     * Form of an earlier screen. The submit listener posts it in place of this screen's form for
     * the DashboardExpensePayEobSummary and HsaDistributionAdvanceAccountAffirmation screens.
     */
    private Form previousScreenAsForm;
    @Inject
    protected ColorManager colorManager;
    /**
     * Display name and content type of files picked through the document picker, keyed by file
     * slot. The upload loop reads names and types from here, and falls back to the slot file's own
     * name and a null content type for slots with no entry.
     */
    private final Map<FileSlot, DocumentFileHelper.FileInfo> fileInfoMap = new HashMap<>();
    @Inject
    protected StartupBundleStore startupBundleManager;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate. The two methods must use the same key
     * for each value.
     */
    private final String extraKeyScreen = "fragmentScreen";
    private final String extraKeyScreenUri = "fragmentScreenUri";
    private final String extraKeyUri = "fragmentUri";
    private final String extraKeyViewType = "fragmentViewType";
    private final String extraKeyPreviousScreenAsForm = "fragmentPreviousScreenAsForm";

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public ScreenBaseFragment() {
        super();
    }

    /**
     * Fetches an access token after the elevate-permissions form succeeds. On success it stores
     * the token and finishes the activity, and on failure it hands the result to the activity's
     * error handling.
     */
    private static class GetAccessTokenRequestCallbackForElevatePermissions<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        GetAccessTokenRequestCallbackForElevatePermissions(A fragmentOrActivity) {
            super(fragmentOrActivity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A fragmentOrActivity) {
            // The cast relies on WebServiceClient.get having been called with
            // AccessTokenResult.class for this callback.
            AccessTokenResult accessTokenResult = (AccessTokenResult) webServiceResult.data;
            TokenManager.getInstance().saveAccessToken(fragmentOrActivity, accessTokenResult.getToken());
            fragmentOrActivity.finishSuccessfully();
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A fragmentOrActivity) {
            fragmentOrActivity.handleObjectFromUnsuccessfulRequest(webServiceResult);
        }
    }

    /**
     * Completes a next-page load. It splices the fetched items into the list that held the
     * NextPage placeholder, then rebinds the adapter and restores the item click listener.
     */
    private static class GetFragmentListRequestCallback<T, A extends ScreenBaseFragment> extends RequestCallback<T, A> {

        GetFragmentListRequestCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A fragment) {

            // The request can finish after the fragment has been detached. Returning early avoids
            // touching a screen and list view that may no longer be shown.
            if (!fragment.isAdded()) {
                return;
            }

            ScreenList messageBoardScreenList = (ScreenList) webServiceResult.data;
            List<ListItem> messageBoardListItems = messageBoardScreenList.listItems;

            // When no list still holds a NextPage item, the fetched items are not added anywhere,
            // but the adapter is still refreshed and taps are re-enabled.
            ScreenList screenListContainingNextPageListItem = ResourceQuery.getFirstListContainingListItem("NextPage", fragment.getScreen().lists);

            if (screenListContainingNextPageListItem != null) {
                // remove the next page list item
                List<ListItem> screenListContainingNextPageListItemListItem = screenListContainingNextPageListItem.listItems;
                // The placeholder is removed before appending, so the new items follow the
                // existing ones. Any NextPage item inside the fetched page is appended with them
                // and can be tapped for the next load.
                ResourceQuery.removeListItem("NextPage", screenListContainingNextPageListItemListItem);
                screenListContainingNextPageListItemListItem.addAll(messageBoardListItems);
            }

            // refreshBaseAdapter clones screen.lists again, which is how the appended items reach
            // the adapter.
            fragment.refreshBaseAdapter();
            // The click listener was cleared when the next page was requested and is restored
            // here once the load finishes.
            fragment.getListView().setOnItemClickListener(fragment.getOnItemClickListener());
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A fragment) {
            // Same detach guard as the success path.
            if (!fragment.isAdded()) {
                return;
            }

            // Rebinding from the screen's lists replaces what the adapter showed while loading,
            // and the click listener comes back before the error is reported.
            fragment.refreshBaseAdapter();
            fragment.getListView().setOnItemClickListener(fragment.getOnItemClickListener());
            fragment.getOwningActivity().handleObjectFromUnsuccessfulRequest(webServiceResult);
        }
    }

    /**
     * Decides what follows a successful form post, based on the content name of the screen that
     * was posted. The matching branch opens a disclaimer or generic screen, finishes the activity,
     * logs out, starts a fingerprint login, or else starts uploading the attached files. Failed
     * posts are turned into validation or error dialogs by status.
     */
    private static class PostFragmentFormRequestCallback<T, A extends ScreenBaseFragment> extends RequestCallback<T, A> {

        public PostFragmentFormRequestCallback(A fragment) {
            super(fragment);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A fragment) {
            // The form was posted from this fragment's current screen, so its content name selects
            // the branch below.
            Screen screen = fragment.getScreen();
            String screenName = screen.content;
            ConsumerLoginResult consumerLoginResult = (ConsumerLoginResult) webServiceResult.data;
            // This flag is read from webServiceResult.data. Most branches read the link from
            // webServiceResult.loginResult instead.
            boolean consumerLoginResultHasLinkUri = consumerLoginResult != null && consumerLoginResult.hasLinkUri();

            // go to the next form based on the current form
            if ("MobileAgreementOptions".equals(screenName)) {
                fragment.getOwningActivity().finishSuccessfully();
            } else if ("ElevatePermissionsOptions".equals(screenName)) {
                // The IdP token is stored first. Credentials are then requested for the login uri,
                // and only after they arrive is the access token fetched with the
                // elevate-permissions callback.
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                TokenManager.getInstance().saveIdpToken(consumerLogin.idpToken);

                ScreenActivity screenActivity = (ScreenActivity) fragment.getActivity();
                RequestCallback<AccessTokenResult, ScreenActivity> getAcessTokenRequestCallback = new GetAccessTokenRequestCallbackForElevatePermissions<>(screenActivity);
                Uri endpointUri = BarcodeUtils.getLoginUri(screenActivity);
                final String uri = endpointUri.toString();
                // A credential failure is turned into an error result with markError, so the
                // activity handles it like any failed request.
                CredentialsHelper.requestWithCredentials(screenActivity, FragmentHelper.forActivity(screenActivity), uri, (credentials, requestTag, failed) -> {
                    if (failed) {
                        screenActivity.handleObjectFromUnsuccessfulRequest(new WebServiceResult<AccessTokenResult>().markError());
                    } else {
                        WebServiceClient.get(uri, AccessTokenResult.class, true, getAcessTokenRequestCallback, requestTag, credentials);
                    }
                });
            } else if ("HsaDistributionOptions".equals(screenName)) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);

                // For example, if the result's link content is HsaDistributionDisclaimer, the next
                // screen opens as HsaDistributionDisclaimer; any other content opens as Generic.
                // Either way, this screen's form is passed along.
                if (consumerLoginResultHasLinkUri && "HsaDistributionDisclaimer".equals(consumerLoginResult.link.content)) {
                    ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.HsaDistributionDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
                } else {
                    ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
                }
            } else if ("HsaContributionOptions".equals(screenName)) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.HsaContributionDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("DashboardExpensePayEobForm".equals(screenName)) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("DashboardExpensePayEobSummary".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                // With link content DashboardExpensePayEobDisclaimer, the next screen uses the
                // HsaDistributionDisclaimer type; otherwise it uses Generic.
                if ("DashboardExpensePayEobDisclaimer".equals(consumerLoginResult.link.content)) {
                    ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.HsaDistributionDisclaimer, fragment.getPreviousScreenAsForm(), BaseActivity.NavigationLevel.Other);
                } else {
                    ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.Generic, fragment.getPreviousScreenAsForm(), BaseActivity.NavigationLevel.Other);
                }
            } else if ("HsaDistributionAdvanceAccountAffirmation".equals(screenName)) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.HsaDistributionDisclaimer, fragment.getPreviousScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("LoginInformationOptions".equals(screenName)) {
                // Stored advanced options are cleared before the logout, so they are not kept
                // after this change.
                AdvancedOptionsPrefs advancedOptionsPrefs = AdvancedOptionsPrefs.getInstance(fragment.getActivity());
                advancedOptionsPrefs.clear();

                BaseActivity.showMessageAndLogout(fragment.getActivity(), consumerLoginResult.getMessage());
            } else if ("IdpFingerprintTokenAgreementForm".equals(screenName)) {

                // Runs the fingerprint login task with the token returned by the post.
                // LoginResultHandler receives the outcome on this activity.
                LoginFlow.LoginParams parms = new LoginFlow.LoginParams();
                parms.activity = fragment.getActivity();
                parms.token = consumerLoginResult.idpFingerprintToken;
                final LoginResultHandler loginResultHandler = new LoginResultHandler(consumerLoginResult, (BaseActivity) fragment.getActivity());
                LoginFlow.LoginTask asyncTask = new LoginFlow.LoginTask(parms, loginResultHandler);
                asyncTask.execute();

            } else if ("InvestmentsRealignForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsRealignDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsRealignAndUpdateForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsRealignAndUpdateDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsTransferDollarToDollarForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsTransferDollarToDollarDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsTransferDollarToPercentForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsTransferDollarToPercentDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsTransferPercentToPercentForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsTransferPercentToPercentDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsOneTimeTransferSellCurrentElectionsForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsOneTimeTransferBuyCurrentElectionsForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsOneTimeTransferSellCustomForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsOneTimeTransferSellCustomDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsOneTimeTransferBuyCustomForm".equals(screenName) && consumerLoginResultHasLinkUri) {
                ConsumerLoginResult consumerLogin = webServiceResult.loginResult;
                Uri uri = Uri.parse(consumerLogin.link.uri);
                ((ScreenActivity) fragment.getActivity()).startScreenWithForm(uri, consumerLogin.link.screenTitle, ScreenType.InvestmentsOneTimeTransferBuyCustomDisclaimer, screen.getScreenAsForm(), BaseActivity.NavigationLevel.Other);
            } else {

                // Default path: upload every locally attached file from the screen's upload list,
                // then finalize or complete. The unsuccessful message is looked up for this screen
                // name up front, because it is only shown at the end of the loop.
                final String postLinkedResourceUnsuccessfulMessage = fragment.getOwningActivity().getPostLinkedResourceUnsuccessfulMessage(screenName);
                final ConsumerLoginResult finalizeConsumerLoginResult = consumerLoginResult;
                List<FileSlot> uploadReceiptsListItemsReceiptFileSlots = ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen);
                // ReceiptSubmission walks the slots and records each upload's result. With no
                // slots, postNextLinkedResourceIfNecessaryOtherwiseComplete goes straight to
                // finalize or completion.
                final ReceiptSubmission fileSlotPostManager = ReceiptSubmission.fromFileSlots(uploadReceiptsListItemsReceiptFileSlots);
                fragment.postNextLinkedResourceIfNecessaryOtherwiseComplete(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, finalizeConsumerLoginResult);
            }
        }

        /**
         * The failed post's status string selects the reaction. Only the validation and
         * incorrect-answer cases rebind the screen.
         */
        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A fragment) {
            Screen screen = fragment.getScreen();
            ConsumerLoginResult consumerLoginResult = webServiceResult.loginResult;

            // Reasons from the server are copied onto the screen's items, the screen is rebound,
            // and only then is the list scrolled. This order makes the scroll position reflect the
            // items that now carry errors.
            if ("FormValidationFailed".equals(consumerLoginResult.getStatus())) {

                ResourceHelper.setValidationFailureReasons(screen, consumerLoginResult.reasons);

                fragment.getOwningActivity().bindFragmentScreen(screen);
                fragment.scrollToFirstListItemThatHasInputValidationError();

                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                String inputValidationErrorMessage = screen.getInputValidationErrorMessage();
                errorDialogFragment.setMessage(null, inputValidationErrorMessage, false, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
            } else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(consumerLoginResult.getStatus())) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setMessage(null, consumerLoginResult.getMessage(), false, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
                fragment.getOwningActivity().bindFragmentScreen(screen);
            } else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(consumerLoginResult.getStatus())) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                // Differs from the neighbouring dialogs only in the third setMessage argument.
                errorDialogFragment.setMessage(null, consumerLoginResult.getMessage(), true, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
            } else if ("InvalidToken".equals(consumerLoginResult.getStatus())) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setMessage(null, consumerLoginResult.getMessage(), false, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
            } else {
                // Any other status, including none of the listed ones, goes to the activity's
                // generic handler for a failed form post.
                fragment.getOwningActivity().handlePostFragmentFormUnsuccessful(screen);
            }
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        // Null until a screen is present, for example while one is being reloaded after
        // recreation.
        return screen != null ? screen.analyticsScreenName : null;
    }

    public boolean getIsGetDataUnsuccessful() {
        return isGetDataUnsuccessful;
    }

    public void setIsGetDataUnsuccessful(boolean isGetDataUnsuccessful) {
        this.isGetDataUnsuccessful = isGetDataUnsuccessful;
    }

    public boolean isShowingUri(String uri) {
        // Compares without regard to case, and returns false while no screen is loaded.
        return screen != null && screen.uri.equalsIgnoreCase(uri);
    }

    /**
     * Does nothing until the first bind has created the adapter. The adapter serves as click
     * listener, data source and scroll listener all at once.
     */
    void bindBaseAdapterToListView(ListView listview) {
        BaseAdapter baseAdapter = getBaseAdapter();

        if ((baseAdapter != null) && (listview != null)) {
            listview.setOnItemClickListener((AdapterView.OnItemClickListener) baseAdapter);
            listview.setAdapter(baseAdapter);
            listview.setOnScrollListener((AbsListView.OnScrollListener) baseAdapter);
        }
    }

    void bindScreen() {
        bindScreen(screen);
    }

    /**
     * Rebuilds the adapter's content from a fresh clone of the screen's lists. The adapter is
     * created on the first call and rebound with bindLists on every call.
     */
    void bindScreenToBaseAdapter(Screen screen) {

        List<ScreenList> screenLists = getClonedLists(screen);

        // A screen with null or empty lists leaves the adapter exactly as it was.
        if (screenLists == null) {
            return;
        }

        List<ScreenList> filteredScreenLists = filterLists(screenLists);


        BaseAdapter baseAdapter = getBaseAdapter();

        // handle the first time rendering
        if (baseAdapter == null) {
            // Only the first render creates the adapter; later calls reuse it, so listeners
            // already attached to the list view keep pointing at the same object.
            baseAdapter = getNewBaseAdapter(filteredScreenLists);
            setBaseAdapter(baseAdapter);
        }

        ((ScreenListAdapter) baseAdapter).bindLists(requireActivity(), filteredScreenLists);
    }

    /**
     * Subclasses return the list view that shows the screen. The heading, scrolling and
     * click-listener code all use it.
     */
    public abstract ListView getListView();

    /**
     * Called once, on the first bind, with the filtered cloned lists.
     */
    abstract BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists);

    public NavigationLevel getNavigationLevel() {
        return navigationLevel;
    }

    public void setNavigationLevel(NavigationLevel navigationLevel) {
        this.navigationLevel = navigationLevel;
    }

    /**
     * Null before the first bind. The next-page code uses this to restore the listener it cleared.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return (AdapterView.OnItemClickListener) getBaseAdapter();
    }

    /**
     * Null before the first bind, which scrollToFirstListItemThatHasInputValidationError checks
     * for.
     */
    private ErrorPositioner getIErrorPositioner() {
        return (ErrorPositioner) getBaseAdapter();
    }

    public IOwningActivity getOwningActivity() {
        return owningActivity;
    }

    public Form getPreviousScreenAsForm() {
        return previousScreenAsForm;
    }

    public void setPreviousScreenAsForm(Form previousScreenAsForm) {
        this.previousScreenAsForm = previousScreenAsForm;
    }

    public Screen getScreen() {
        return screen;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * The uri is saved as text in the bundle and parsed back through ResourceHelper on restore.
     */
    private String getUriAsText() {
        Uri uri = getUri();
        return uri != null ? uri.toString() : null;
    }

    private void setUriAsText(String uri) {
        setUri(ResourceHelper.parseUri(uri));
    }

    <T extends View> T getView(int viewId) {
        return view.findViewById(viewId);
    }

    public ScreenType getViewType() {
        return viewType;
    }

    public void setViewType(ScreenType viewType) {
        this.viewType = viewType;
    }

    /**
     * Each file-source intent launched by this fragment returns here. 126 is used for the camera
     * and camera-roll intents, 145 for the receipt organizer and 146 for the get-content picker.
     * Any other code throws, so every new startActivityForResult call from this fragment needs a
     * matching branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("Fragment Lifecycle", this + " onActivityResult");

        if (requestCode == 126) {
            handleRequestCodeTakePictureLinkedResource(resultCode);
        } else if (requestCode == 145) {
            handleRequestCodeReceiptOrganizer(resultCode, data);
        } else if (requestCode == 146) {
            handleRequestCodeStorageAccessFramework(resultCode, data);
        } else {
            throw new IllegalArgumentException("Unknown request code");
        }
    }

    /**
     * Handles a camera or camera-roll result for the slot the owning activity marked current when
     * the intent was built.
     */
    private void handleRequestCodeTakePictureLinkedResource(int resultCode) {
        FileSlot fileSlot = owningActivity.getCurrentFileSlot();

        if (Activity.RESULT_OK == resultCode) {
            File file = owningActivity.getFileForFileSlot(fileSlot);

            // Size check example: with MAX_FILE_SIZE at 5000000, a file of exactly 5000000 bytes
            // is accepted and one of 5000001 bytes gets the size error dialog.
            if (file.exists()) {
                FeatureFlags featureFlags = FeatureFlags.getInstance();
                long maxFileSize = featureFlags.getLong(FeatureFlags.MAX_FILE_SIZE);

                if (file.length() <= maxFileSize) {
                    // Adds a list item for the slot to the screen itself. refreshBaseAdapter then
                    // clones the screen again so the item appears.
                    ResourceHelper.addLinkedResourceListItem(getScreen(), fileSlot, fileInfoMap);
                    refreshBaseAdapter();
                } else {
                    owningActivity.displayErrorDialogMaxFileSizeExceedFailed();
                }
            } else {
                owningActivity.displayErrorDialogFileOpenFailed();
            }
        } else if (Activity.RESULT_CANCELED == resultCode) {
            // A cancelled capture frees the slot so it can be reused.
            owningActivity.unreserveFileSlot(fileSlot);
        }

        // The current slot is cleared after every outcome, so the next pick starts without one.
        owningActivity.clearCurrentFileSlot();
    }

    /**
     * Handles a receipt organizer result. The chosen item's uri, file name and content type arrive
     * as intent extras.
     */
    private void handleRequestCodeReceiptOrganizer(int resultCode, Intent data) {
        FileSlot fileSlot = owningActivity.getCurrentFileSlot();

        if (Activity.RESULT_OK == resultCode) {
            Uri receiptOrganizerUri = data.getParcelableExtra("SelectedListItemUri");

            // The receipt is attached only if the slot's file exists on disk; otherwise an
            // open-failure dialog is shown.
            if (owningActivity.getFileForFileSlot(fileSlot).exists()) {
                String fileName = data.getStringExtra("FileName");
                String fileContentType = data.getStringExtra("ContentType");
                ResourceHelper.addReceiptOrganizerLinkedResourceListItem(getScreen(), fileSlot, receiptOrganizerUri, fileName, fileContentType);
                refreshBaseAdapter();
            } else {
                owningActivity.displayErrorDialogFileOpenFailed();
            }
        } else if (Activity.RESULT_CANCELED == resultCode) {
            owningActivity.unreserveFileSlot(fileSlot);
        }

        owningActivity.clearCurrentFileSlot();
    }

    /**
     * Handles a document picked through the get-content intent. The document is copied into a slot
     * file and checked against the limits of the screen's linked-resource input, not the
     * feature-flag limit used for camera files.
     */
    private void handleRequestCodeStorageAccessFramework(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // requireNonNull throws if the screen has no DashboardExpenseFormHasAttachedReceipt
            // item, since its input supplies the size limit and the error messages.
            ListItem dashboardExpenseFormHasAttachedReceiptListItem = ResourceQuery.getFirstListItem("DashboardExpenseFormHasAttachedReceipt", screen);
            Objects.requireNonNull(dashboardExpenseFormHasAttachedReceiptListItem);
            LinkedResourceInput linkedResourceInput = ((ListItem) dashboardExpenseFormHasAttachedReceiptListItem).input.linkedResource;

            Uri uri = data.getData();
            Objects.requireNonNull(uri);
            DocumentFileHelper fileUtils = DocumentFileHelper.INSTANCE;
            // The document is copied into the file for the next available slot. The slot read
            // right after the copy is the one released on error or recorded on success.
            File tempFile = fileUtils.copyToFile(requireContext(), uri, owningActivity.getFileForNextAvailableFileSlot());

            FileSlot fileSlot = owningActivity.getCurrentFileSlot();
            String fileName = fileUtils.getFileName(requireContext(), uri);
            String contentType = fileUtils.getContentType(requireContext(), uri);

            // A failed copy and an oversized file both free the slot and show the input's own
            // message. For example, with maximalFileSize 1000, a 1000-byte copy is accepted and a
            // 1001-byte copy is rejected.
            if (tempFile == null) {
                owningActivity.unreserveFileSlot(fileSlot);
                new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        .setMessage(linkedResourceInput.fileUploadGenericErrorMessage)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                        .show();
            } else if (tempFile.length() > linkedResourceInput.maximalFileSize) {
                owningActivity.unreserveFileSlot(fileSlot);
                new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        .setMessage(linkedResourceInput.fileSizeErrorMessage)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                        .show();
            } else {
                // The picked name and type are stored so the later upload sends them instead of
                // the slot file's name.
                fileInfoMap.put(fileSlot, new DocumentFileHelper.FileInfo(fileName, contentType));
                ResourceHelper.addStorageAccessFrameworkListItem(getScreen(), fileSlot, fileName, contentType);
                refreshBaseAdapter();
            }

            // The current slot is cleared only on RESULT_OK; a cancelled pick leaves slot state
            // untouched here.
            owningActivity.clearCurrentFileSlot();
        }
    }

    /**
     * Fails fast with a ClassCastException when the host activity does not implement
     * IOwningActivity, because the rest of the class depends on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IOwningActivity) {
            owningActivity = (IOwningActivity) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet IOwningActivity");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        AppLogger.debug("Fragment Lifecycle", this + " onCreate");

        // Only restores state when re-created. The screen itself may be absent, because
        // onSaveInstanceState stores only the uri for screens that are not submittable as forms.
        if (bundle != null) {
            screen = (Screen) bundle.getSerializable(extraKeyScreen);
            savedScreenUri = bundle.getString(extraKeyScreenUri);
            setUriAsText(bundle.getString(extraKeyUri));
            setViewType((ScreenType) bundle.getSerializable(extraKeyViewType));
            setPreviousScreenAsForm((Form) bundle.getSerializable(extraKeyPreviousScreenAsForm));

            savedInstanceState = bundle;
        }
    }

    @Override
    public void onDateSet() {
        // Invalidates the adapter so the item whose date was just set redraws. The adapter must
        // already exist when a date is picked.
        baseAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.debug("Fragment Lifecycle", this + " onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AppLogger.debug("Fragment Lifecycle", this + " onSaveInstanceState");

        // A submittable screen is saved whole so values the user typed survive recreation. Other
        // screens save only their uri and are fetched again through bindScreen and reloadScreen.
        if (ResourceHelper.getIsScreenSubmittableAsForm(getScreen())) {
            outState.putSerializable(extraKeyScreen, getScreen());
        } else if (getScreen() != null && getScreen().uri != null) {
            // save the uri so the screen can be reloaded later
            outState.putString(extraKeyScreenUri, getScreen().uri);
        }

        outState.putString(extraKeyUri, getUriAsText());
        outState.putSerializable(extraKeyViewType, getViewType());
        outState.putSerializable(extraKeyPreviousScreenAsForm, getPreviousScreenAsForm());
    }

    /**
     * Uploads the attached files one at a time, driven by callbacks rather than a loop. Each call
     * takes the first pending slot; once none is left, it posts the finalize uri if there is one
     * and then completes. Each upload's callback calls setStatusAndPostNext, which records the
     * result and calls this method again. For example, three slots produce three uploads followed
     * by one completion.
     */
    public void postNextLinkedResourceIfNecessaryOtherwiseComplete(final ReceiptSubmission fileSlotPostManager, final String postLinkedResourceUnsuccessfulMessage, final ConsumerLoginResult postFormConsumerLoginResult) {
        FileSlot fileSlot = fileSlotPostManager.getFirstFileSlot();
        if (fileSlot == null) {
            // complete
            if (postFormConsumerLoginResult.getFinalizeUri() != null) {
                // we should hit this to finalize
                FragmentHelper host = FragmentHelper.forFragment(this);
                Context context1 = getContext();
                String finalizeUri = postFormConsumerLoginResult.getFinalizeUri();
                // Only the success path is overridden, so a failed finalize post is handled by the
                // inherited status-based failure handling.
                final RequestCallback<ConsumerLoginResult, ScreenBaseFragment> postFinalizeRequestCallback = new PostFragmentFormRequestCallback<ConsumerLoginResult, ScreenBaseFragment>(this) {
                    @Override
                    public void handleGetDataIsSuccessful(WebServiceResult<ConsumerLoginResult> result, ScreenBaseFragment fragment) {
                        completeFilesUpload(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
                    }
                };

                CredentialsHelper.requestWithCredentials(context1, host, finalizeUri, (credentials, requestTag, failed) -> {
                    if (failed) {
                        getOwningActivity().handlePostFragmentFormUnsuccessful(screen);
                        return;
                    }

                    // If the screen indicates a successful transaction: increment the rate the app counter
                    if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(screen.content)) {
                        RateTheAppManager rateTheAppManager = RateTheAppManager.getOrCreate(requireContext());
                        rateTheAppManager.recordSuccessfulAction();
                    }
                    // The finalize post carries this screen's form bytes and goes to the finalize
                    // uri.
                    byte[] bytes = this.screen.getScreenAsFormByteArray();
                    WebServiceClient.post(finalizeUri, bytes, ConsumerLoginResult.class, true, false, postFinalizeRequestCallback, requestTag, credentials);
                });
            } else {
                // If the screen indicates a successful transaction: increment the rate the app counter
                if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(screen.content)) {
                    RateTheAppManager rateTheAppManager = RateTheAppManager.getOrCreate(requireContext());
                    rateTheAppManager.recordSuccessfulAction();
                }
                completeFilesUpload(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
            }
        } else {
            int currentQuantity = fileSlotPostManager.getCurrentNumber();
            int totalQuantity = fileSlotPostManager.getTotalCount();

            String screenName = screen.content;
            // Receipt screens and other screens use different loading messages, each showing this
            // file's position out of the total.
            final LoadingIndicator loadingIndicator = owningActivity.displayLoadingView("ClaimsRequiringReceipts".equals(screenName) ? LoadingViewType.SubmittingReceiptWithCount : LoadingViewType.SubmittingDocumentWithCount, currentQuantity, totalQuantity);
            PostLinkedResourceRequestCallback<ConsumerLoginResult, ScreenBaseFragment> postLinkedResourceRequestCallback = new PostLinkedResourceRequestCallback<>(this, fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
            final File file = owningActivity.getFileForFileSlot(fileSlot);
            FragmentHelper host = FragmentHelper.forFragment(this);
            Context context = requireContext();
            String preFinalizeRequestUri = postFormConsumerLoginResult.getLinkedResourceUri().toString();
            // Files picked through the document picker use their recorded name and type; other
            // slots send the slot file's own name with a null content type.
            String fileName = fileInfoMap.containsKey(fileSlot) ? fileInfoMap.get(fileSlot).getName() : file.getName();
            final String fileContentType = fileInfoMap.containsKey(fileSlot) ? fileInfoMap.get(fileSlot).getContentType() : null;
            CredentialsHelper.requestWithCredentials(context, host, preFinalizeRequestUri, (credentials, requestTag, failed) -> {
                if (failed) {
                    // A credential failure counts as a failed upload and the loop moves on to the
                    // next file. The failure is reported at the end through isFailure in
                    // completeFilesUpload.
                    setStatusAndPostNext(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, false, postFormConsumerLoginResult);
                } else {
                    WebServiceClient.uploadFile(preFinalizeRequestUri, file, fileName, fileContentType, ConsumerLoginResult.class, true, postLinkedResourceRequestCallback, loadingIndicator, requestTag, credentials);
                }
            });
        }
    }

    /**
     * Creates a cloned list of the Screen.
     *
     * @param screen the screen to be cloned.
     * @return a cloned List of ScreenList.
     */
    private List<ScreenList> getClonedLists(Screen screen) {
        // Returns null when the screen has no lists, which makes bindScreenToBaseAdapter skip
        // binding.
        List<ScreenList> screenLists = screen.lists;

        if ((screenLists == null) || (screenLists.size() <= 0)) {
            return null;
        }

        // Action list items are added to the screen itself before cloning. The suppliers give each
        // action a submit, close or navigate listener tied to this fragment.
        ResourceHelper.addActionsAsListItems(screen, () -> new FragmentOnClickListenerSubmitForm(), () -> new FragmentOnClickListenerCloseForm(), () -> new FragmentOnClickListenerNavigateForm());


        // Later steps work on the clone, so behaviors and item removals never touch screen.lists.
        // That keeps the screen as the unchanged source for each rebind.
        List<ScreenList> screenListsClone = screen.getClonedLists();
        owningActivity.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(screenListsClone);
        owningActivity.removeClaimOptionHasAttachedReceiptListItemIfNecessary(screenListsClone);

        Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap = owningActivity.getListItemOnClickBehaviorTypeToBehaviorMap();
        Map<OnFocusChangeListenerType, View.OnFocusChangeListener> onFocusChangeListenerTypeToListenerMap = owningActivity.getOnFocusChangeListenerTypeToListenerMap();

        // The activity's maps are copied, so the entries added or removed below affect only this
        // fragment's lists.
        Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> mutableListItemOnClickBehaviorTypeToBehaviorMapCopy = new HashMap<>(listItemOnClickBehaviorTypeToBehaviorMap);
        Map<OnFocusChangeListenerType, View.OnFocusChangeListener> mutableOnFocusChangeListenerTypeToListenerMapCopy = new HashMap<>(onFocusChangeListenerTypeToListenerMap);

        // Puts this fragment's own behaviors into the copy, replacing any activity entries of the
        // same types.
        getListItemOnClickBehaviorTypeToBehaviorMap(mutableListItemOnClickBehaviorTypeToBehaviorMapCopy);
        // The focus listener for ClaimOptionsDescriptionTextField is not attached to items in this
        // fragment.
        mutableOnFocusChangeListenerTypeToListenerMapCopy.remove(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField);

        ResourceHelper.setListsBehaviors(screenListsClone, mutableListItemOnClickBehaviorTypeToBehaviorMapCopy, mutableOnFocusChangeListenerTypeToListenerMapCopy, getString(R.string.CommunicationLh1AcceptHeaderScreen));

        return screenListsClone;
    }

    /**
     * Adds five fragment-bound behaviors to the given map, overwriting existing entries with the
     * same keys.
     */
    private void getListItemOnClickBehaviorTypeToBehaviorMap(Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap) {
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.NextPage, new ListItemOnClickBehaviorNextPage());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.AddLinkedResource, new ListItemOnClickBehaviorAddLinkedResource());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.InputDatePicker, new ListItemOnClickBehaviorInputDatePicker());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.InputChooser, new ListItemOnClickBehaviorInputChooser());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.ShowLocalImageFile, new ListItemOnClickBehaviorShowLocalImageFile());
    }

    /**
     * Posts form bytes to the action uri, and PostFragmentFormRequestCallback handles the result.
     * It returns silently when the fragment is no longer attached to a context.
     */
    protected void submitForm(byte[] formByteArray, Uri uri, LoadingViewType loadingViewType) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A null type means no loading view is shown for this submit.
        if (loadingViewType != null) {
            owningActivity.displayLoadingView(loadingViewType);
        }

        RequestCallback<ConsumerLoginResult, ScreenBaseFragment> postFragmentFormRequestCallback = new PostFragmentFormRequestCallback<>(this);
        String uriAsText = uri.toString();
        FragmentHelper host = FragmentHelper.forFragment(this);
        Context context1 = getContext();

        // A credential failure is reported the same way as a failed post, through
        // handlePostFragmentFormUnsuccessful.
        CredentialsHelper.requestWithCredentials(context1, host, uriAsText, (credentials, requestTag, failed) -> {
            if (failed) {
                getOwningActivity().handlePostFragmentFormUnsuccessful(getScreen());
            } else {
                WebServiceClient.post(uriAsText, formByteArray, ConsumerLoginResult.class, true, false, postFragmentFormRequestCallback, requestTag, credentials);
            }
        });
    }

    /**
     * Finishes the upload loop. It clears the FileUtils store, routes on failure, screen name and
     * link, and finally deletes and frees the screen's managed file slots on every path.
     */
    private void completeFilesUpload(ReceiptSubmission fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult loginResult) {
        FileUtils.getInstance(getActivity()).clearAll();

        // If any upload failed, the message is shown when there is one and no navigation happens.
        if (fileSlotPostManager.isFailure()) {
            if (postLinkedResourceUnsuccessfulMessage != null) {
                owningActivity.showInfoDialogFragment(postLinkedResourceUnsuccessfulMessage);
            }
        } else if ("DashboardExpenseFormBasedOnEobScanResult".equals(screen.content) || "DashboardExpenseFormSmartScan".equals(screen.content)) {
            if (loginResult.link != null && loginResult.link.content != null && loginResult.link.content.equals("SmartScanMultipleClaims")) {
                ((ScreenActivity) getActivity()).startUriWithTitle(Uri.parse(loginResult.link.uri), loginResult.link.screenTitle);
                ((ScreenActivity) getActivity()).showToast(loginResult);
            } else {
                if (loginResult.link != null) {
                    ((ScreenActivity) getActivity()).startScreen(Uri.parse(loginResult.link.uri), loginResult.link.screenTitle, ScreenType.Generic, NavigationLevel.Other);
                } else {
                    ((ScreenActivity) getActivity()).goHome();
                    ((ScreenActivity) getActivity()).showToast(loginResult);
                }
            }
        } else if (loginResult.hasLinkUri()) {
            ((ScreenActivity) getActivity()).startScreen(Uri.parse(loginResult.link.uri), loginResult.link.screenTitle, null, NavigationLevel.Other);
            complete(loginResult.getMessage());
        } else {
            complete(loginResult.getMessage());
        }

        // Runs on every path, after the navigation above has been started.
        owningActivity.deleteAndUnreserveManagedFileSlotsForScreen(this.screen);
    }

    /**
     * Rebinds from the current screen, so changes made to screen.lists become visible.
     */
    public void refreshBaseAdapter() {
        bindScreenToBaseAdapter(screen);
    }

    /**
     * Moves the list to the first item with a validation error. The position comes from the
     * adapter acting as ErrorPositioner.
     */
    public void scrollToFirstListItemThatHasInputValidationError() {
        ErrorPositioner errorPositioner = getIErrorPositioner();

        if (errorPositioner == null) return;

        ListView listView = getListView();
        int position = errorPositioner.getFirstErrorPosition(listView);
        listView.setSelection(position);
    }

    /**
     * Adds a styled, non-selectable header view only when the screen has a heading. The header's
     * text views are found through the list view because the header now belongs to it.
     */
    void setHeading() {
        if (screen.heading != null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View lmlheaderLayout = layoutInflater.inflate(R.layout.view_lmlheader, null);
            getListView().addHeaderView(lmlheaderLayout, null, false);

            View linearLayout = getListView().findViewById(R.id.linearlayout_lmlheader);
            colorManager.styleHeaderContainer(linearLayout);

            TextView headingTextView = (TextView) getListView().findViewById(R.id.textview_lmlheader_heading);
            headingTextView.setText(screen.heading);
            colorManager.styleHeading(headingTextView);

            TextView subheadingTextView = (TextView) getListView().findViewById(R.id.textview_lmlheader_subheading);
            subheadingTextView.setText(screen.subheading);
            colorManager.styleSubheading(subheadingTextView);
        }
    }

    /**
     * Hook for subclasses to drop lists before binding; here it returns its input unchanged.
     */
    List<ScreenList> filterLists(List<ScreenList> screenLists) {
        return screenLists;
    }

    /**
     * Records the current file's outcome in ReceiptSubmission, then continues the upload loop with
     * the next file.
     */
    void setStatusAndPostNext(ReceiptSubmission fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, boolean wasSuccessful, ConsumerLoginResult finalizeConsumerLoginResult) {
        fileSlotPostManager.markResult(wasSuccessful);
        postNextLinkedResourceIfNecessaryOtherwiseComplete(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, finalizeConsumerLoginResult);
    }

    /**
     * Hands the message and screen to the owning activity to finish the flow.
     */
    private void complete(String message) {
        owningActivity.complete(message, getScreen());
    }

    /**
     * A null screen triggers a reload from the saved uri. A non-null screen only hides the loading
     * view and does no adapter binding here.
     */
    public void bindScreen(Screen screen) {
        if (screen == null) {
            reloadScreen(savedScreenUri);
        } else {
            owningActivity.hideLoadingView();
        }
    }

    /**
     * Fetches the screen again from the saved uri with credentials, showing a loading toast. An
     * empty result logs out with an empty message.
     */
    private void reloadScreen(String savedDataJsonKey) {
        Toast.makeText(getContext(), R.string.all_loading, Toast.LENGTH_LONG).show();
        Context context = getContext();
        FragmentHelper host = FragmentHelper.forFragment(this);
        CredentialsHelper.requestWithCredentials(context, host, savedDataJsonKey, (credentials, requestTag, failed) -> {
            if (!failed) {
                WebServiceClient.get(savedDataJsonKey, Screen.class, true, webServiceResult -> {
                    if ((webServiceResult == null) || (webServiceResult.data == null)) {
                        BaseActivity.showMessageAndLogout(getContext(), "");
                        return;
                    }

                    // The fetched screen replaces the field before binding, so later rebinds and
                    // state saves see it.
                    ScreenBaseFragment.this.screen = (Screen) webServiceResult.data;

                    bindScreenToBaseAdapter(screen);

                    owningActivity.hideLoadingView();
                }, requestTag, credentials);
            }
        });
    }

    private void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    private BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }

    /**
     * Carries the upload loop's state across one file upload. Both outcomes continue the loop,
     * differing only in the result they record.
     */
    private static class PostLinkedResourceRequestCallback<T, A extends ScreenBaseFragment> extends RequestCallback<T, A> {
        private final ConsumerLoginResult postFormConsumerLoginResult;
        private final ReceiptSubmission fileSlotPostManager;
        private final String postLinkedResourceUnsuccessfulMessage;

        PostLinkedResourceRequestCallback(A fragment, ReceiptSubmission fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult postFormConsumerLoginResult) {
            super(fragment);

            this.fileSlotPostManager = fileSlotPostManager;
            this.postLinkedResourceUnsuccessfulMessage = postLinkedResourceUnsuccessfulMessage;
            this.postFormConsumerLoginResult = postFormConsumerLoginResult;
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A fragment) {
            fragment.setStatusAndPostNext(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, true, this.postFormConsumerLoginResult);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A fragment) {
            fragment.setStatusAndPostNext(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, false, this.postFormConsumerLoginResult);
        }
    }

    /**
     * Close action: a SmartScanMultipleClaims action opens its uri with its title, and any other
     * close action goes home.
     */
    private class FragmentOnClickListenerCloseForm extends ActionOnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        public void onClick(View v) {
            Action action = getAction();

            if (action != null && "SmartScanMultipleClaims".equals(action.actionContent)) {
                ((BaseActivity) ScreenBaseFragment.this.getActivity()).startUriWithTitle(action.getUri(), action.screenTitle);
            } else {
                ((BaseActivity) ScreenBaseFragment.this.getActivity()).goHome();
            }
        }
    }

    /**
     * Submit action. It turns on validation messages for every item, and on errors rebinds,
     * scrolls to the first error and shows the error dialog. Without errors it posts the form to
     * the action uri.
     */
    public class FragmentOnClickListenerSubmitForm extends ActionSubmitListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

        @Override
        public void onClick(View v) {
            Screen screen = ScreenBaseFragment.this.getScreen();

            Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap = owningActivity.getInputValidationResultToInputValidationErrorMessageFormatMap();
            // Every item is marked to show its validation message, using the activity's message
            // formats, before the screen is checked for errors.
            screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, inputValidationResultToInputValidationErrorMessageFormatMap);

            if (screen.getHasInputValidationError()) {
                refreshBaseAdapter();
                scrollToFirstListItemThatHasInputValidationError();

                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                String inputValidationErrorMessage = screen.getInputValidationErrorMessage();
                errorDialogFragment.setMessage(null, inputValidationErrorMessage, false, false);
                owningActivity.showDialogFragment(errorDialogFragment);
            } else {
                // These two screens submit the previous screen's form instead of their own; the
                // follow-up routing in PostFragmentFormRequestCallback also passes that previous
                // form on.
                boolean shouldPutPreviousScreenAsForm = "DashboardExpensePayEobSummary".equals(screen.content) || "HsaDistributionAdvanceAccountAffirmation".equals(screen.content);
                byte[] formByteArray = shouldPutPreviousScreenAsForm ? ScreenBaseFragment.this.getPreviousScreenAsForm().toByteArray() : screen.getScreenAsFormByteArray();
                Uri uri = getAction().getUri();

                // The loading view type is looked up by screen name, and a null result means
                // submitForm shows no loading view.
                LoadingViewType loadingViewType = LoadingMessages.lookupStateByScreenName(screen.content);
                submitForm(formByteArray, uri, loadingViewType);
            }
        }
    }

    /**
     * Navigate action: SmartScanWhatIsAnEob opens as an Html screen, and all other actions open as
     * Generic screens.
     */
    private class FragmentOnClickListenerNavigateForm extends ActionNavigationListener {

        @Override
        public void navigateToUri(Action action) {
            if ("SmartScanWhatIsAnEob".equals(action.actionContent)) {
                ((BaseActivity) ScreenBaseFragment.this.getActivity()).startScreen(action.getUri(), action.screenTitle, ScreenType.Html, NavigationLevel.Other);
            } else {
                ((BaseActivity) ScreenBaseFragment.this.getActivity()).startScreen(action.getUri(), action.screenTitle, ScreenType.Generic, NavigationLevel.Other);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before navigating.
            dialog.dismiss();
            navigateToUri(getAction());
        }

        @Override
        public void onClick(View v) {
            navigateToUri(getAction());
        }
    }

    /**
     * Loads the next page of a list when its NextPage item is tapped. Taps are disabled, the item
     * is turned into a loading placeholder, and the page is fetched with credentials.
     */
    private class ListItemOnClickBehaviorNextPage implements IListItemOnClickBehavior {

        @Override
        public void execute(ListItem listItem) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            // Taps are ignored while the page loads. The listener comes back when the load
            // finishes.
            getListView().setOnItemClickListener(null);

            // The uri is read from the item before it is converted into the loading placeholder.
            Uri listItemUri = listItem.getUri();
            final String uri = listItemUri.toString();

            String nextPageLoadingTitle = ScreenBaseFragment.this.getString(R.string.all_loading);
            // The tapped item becomes a placeholder titled with the loading string.
            ResourceHelper.convertToNextPageLoadingListItem(listItem, nextPageLoadingTitle);

            // A change notification, without a rebind, is enough to redraw the converted item.
            getBaseAdapter().notifyDataSetChanged();


            GetFragmentListRequestCallback<ScreenList, ScreenBaseFragment> getFragmentListRequestCallback = new ScreenBaseFragment.GetFragmentListRequestCallback<>(ScreenBaseFragment.this);

            FragmentHelper host = FragmentHelper.forFragment(ScreenBaseFragment.this);
            Context context1 = getContext();
            CredentialsHelper.requestWithCredentials(context1, host, uri, (credentials, requestTag, failed) -> {
                // A credential failure restores the list and listener exactly as
                // GetFragmentListRequestCallback does on failure, then reports the error.
                if (failed) {
                    refreshBaseAdapter();
                    getListView().setOnItemClickListener(getOnItemClickListener());
                    getOwningActivity().handleObjectFromUnsuccessfulRequest(new WebServiceResult<ScreenList>().markError());
                } else {
                    WebServiceClient.get(uri, ScreenList.class, true, getFragmentListRequestCallback, requestTag, credentials);
                }
            });
        }
    }

    private class ListItemOnClickBehaviorInputDatePicker implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            // The owning activity shows the date dialog for this item.
            owningActivity.showInputDatePickerDialog(listItem, true);
        }
    }

    private class ListItemOnClickBehaviorInputChooser implements IListItemOnClickBehavior {

        @Override
        public void execute(ListItem listItem) {
            // The adapter is passed so the chooser dialog can work with the list that shows the
            // item.
            BaseAdapter baseAdapter = getBaseAdapter();
            owningActivity.showInputChooserDialog(listItem, baseAdapter);
        }
    }

    private class ListItemOnClickBehaviorAddLinkedResource implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            // App settings are loaded first. With no receipt organizer uri and no photo library,
            // the camera starts directly; otherwise the user picks a source from a dialog.
            ScreenLoader.load(ScreenBaseFragment.this.getContext(), screenLoader -> {
                AppSettings settings = screenLoader.getSettings();
                final boolean allowPhotoLibrary = settings.isCameraRollEnabled;
                final Uri cloudStorageProviderUri = screenLoader.getSettings().getReceiptOrganizerUri();

                if (cloudStorageProviderUri == null && !allowPhotoLibrary) {
                    Intent cameraIntent = owningActivity.getCameraIntentUsingFileSlot();
                    startActivityForResult(cameraIntent, 126);
                } else {
                    showUploadReceiptOptionsDialog(settings.isCameraRollEnabled, cloudStorageProviderUri);
                }
            });
        }
    }

    private class ListItemOnClickBehaviorShowLocalImageFile implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            // Tapping an attached file offers to view or remove it.
            showReceiptActionsDialog(listItem);
        }
    }

    /**
     * Builds the file-source menu. A CloudStorage data source replaces the photo-library option
     * with the document picker, the camera is always offered, and the receipt organizer is added
     * when its uri is known. For example, CloudStorage allowed with no organizer uri gives two
     * options: document picker and camera.
     */
    private void showUploadReceiptOptionsDialog(boolean allowPhotoLibrary, final Uri cloudStorageProviderUri) {
        ArrayList<ListDialogFragment.ListDialogOption> options = new ArrayList<>();

        ListItem dashboardExpenseFormHasAttachedReceiptListItem = ResourceQuery.getFirstListItem("DashboardExpenseFormHasAttachedReceipt", screen);
        // Throws if the screen lacks this item, since its input supplies the allowed data sources
        // and MIME types.
        Objects.requireNonNull(dashboardExpenseFormHasAttachedReceiptListItem);
        LinkedResourceInput linkedResourceInput = ((ListItem) dashboardExpenseFormHasAttachedReceiptListItem).input.linkedResource;

        DialogInterface.OnClickListener cameraOnClickListener = (dialog, which) -> {
            Intent intent = owningActivity.getCameraIntentUsingFileSlot();
            startActivityForResult(intent, 126);
        };
        DialogInterface.OnClickListener cameraRollOnClickListener = (dialog, which) -> {
            Intent intent = owningActivity.getCameraRollIntentUsingFileSlot();
            startActivityForResult(intent, 126);
        };
        DialogInterface.OnClickListener receiptOrganizerOnClickListener = (dialog, which) -> {
            Intent intent = owningActivity.getReceiptOrganizerIntentUsingFileSlot(cloudStorageProviderUri);
            startActivityForResult(intent, 145);
        };
        DialogInterface.OnClickListener storageAccessFrameworkOnClickListener = (dialog, which) -> {
            // The picker is limited to the MIME types allowed by the screen's linked-resource
            // input, and its result returns under request code 146.
            Intent intent = IntentFactory.createGetContentIntent(linkedResourceInput.allowedMimeTypes.toArray(new String[0]));
            startActivityForResult(intent, 146);
        };

        if (linkedResourceInput.allowedDataSources.contains("CloudStorage")) {
            ListDialogFragment.ListDialogOption uploadStorageAccessFrameworkOption = new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadstorageaccessframework), storageAccessFrameworkOnClickListener);
            options.add(uploadStorageAccessFrameworkOption);
        } else {
            if (allowPhotoLibrary) {
                ListDialogFragment.ListDialogOption uploadPhotosOption = new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadphotos), cameraRollOnClickListener);
                options.add(uploadPhotosOption);
            }
        }

        ListDialogFragment.ListDialogOption uploadCameraOption = new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadcamera), cameraOnClickListener);
        options.add(uploadCameraOption);

        if (cloudStorageProviderUri != null) {
            ListDialogFragment.ListDialogOption receiptOrganizerOption = new ListDialogFragment.ListDialogOption(getString(R.string.all_receiptorganizertitle), receiptOrganizerOnClickListener);
            options.add(receiptOrganizerOption);
        }

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        // Document-upload screens use a document title; all others use the receipt title.
        int dialogTitle = "UploadIdvDocuments".equals(screen.content) ? R.string.singlechoicelistdialog_documentuploadtitle: R.string.singlechoicelistdialog_receiptuploadtitle;
        listDialogFragment.configure(getString(dialogTitle), options, true);
        owningActivity.showDialogFragment(listDialogFragment);
    }

    /**
     * Offers view and remove actions for an attached file.
     */
    private void showReceiptActionsDialog(ListItem listItem) {
        DialogInterface.OnClickListener viewOnClickListener = (dialog, which) -> {
            FileSlot fileSlot = listItem.getFileSlot();
            File file = owningActivity.getFileForFileSlot(fileSlot);
            // The first content type of the item is used, so the item must carry at least one.
            String mediaType = listItem.uriContentTypes.get(0).mediaType;
            owningActivity.displayFile(file, mediaType, 127);
        };
        DialogInterface.OnClickListener removeOnClickListener = (dialog, which) -> {
            // Removes the item from the screen and clears its slot, then rebinds so the list drops
            // it.
            owningActivity.removeListItemFromScreenAndClearFileSlot(listItem);
            refreshBaseAdapter();
        };

        ArrayList<ListDialogFragment.ListDialogOption> options = new ArrayList<>();
        ListDialogFragment.ListDialogOption viewOption = new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_actionview), viewOnClickListener);
        options.add(viewOption);
        ListDialogFragment.ListDialogOption removeOption = new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_actionremove), removeOnClickListener);
        options.add(removeOption);

        ListDialogFragment listDialogFragment = new ListDialogFragment();
        int dialogTitle = "UploadIdvDocuments".equals(screen.content) ? R.string.singlechoicelistdialog_documentactiontitle: R.string.singlechoicelistdialog_receiptactiontitle;
        listDialogFragment.configure(getString(dialogTitle), options, true);
        owningActivity.showDialogFragment(listDialogFragment);
    }
}
