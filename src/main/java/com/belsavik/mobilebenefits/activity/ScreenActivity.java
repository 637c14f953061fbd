/*
 * Displays one server-described Screen as a scrolling list and drives everything a user can do on
 * it: tapping rows, attaching or uploading receipts and documents, and submitting the screen as a
 * form. Row taps go through a behavior map keyed by ListItemOnClickBehaviorType. Network calls
 * first get credentials from CredentialsHelper, then go to WebServiceClient with one of the static
 * RequestCallback handlers, which call back into the activity. Attached files live in slots of a
 * lazily created FileSlotManager; the slot being filled (currentFileSlot) or the direct upload
 * target (postReceiptUri) is set before a camera, picker or organizer starts, so onActivityResult
 * can route the result by request code. Submitting a form with attached receipts uploads the files
 * one at a time through submitPendingReceipts and then posts to a finalize URI, while
 * ScreenSubmitHandler picks the next step from the submitted screen's content string.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.adapter.ContactInfoAdapter;
import com.belsavik.mobilebenefits.adapter.GroupedListAdapter;
import com.belsavik.mobilebenefits.fragment.IOnActionButtonClickListener;
import com.belsavik.mobilebenefits.fragment.IOwningActivity;
import com.belsavik.mobilebenefits.onclicklistener.ActionNavigationListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionOnClickListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionSubmitListener;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.LoadingIndicator;
import com.belsavik.mobilebenefits.webservice.RequestCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ChooserInputValueSet;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.LinkedResourceInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemMessage;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import adapters.BindableListAdapter;
import app.adapters.ErrorPositioner;
import auth.Credentials;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.DatePickerDialogFragment;
import app.dialogs.DeleteExpenseDialog;
import app.dialogs.ErrorDialogFragment;
import app.dialogs.FingerprintAuthDialog;
import dialogs.InputChooserDialogFragment;
import app.dialogs.ListDialogFragment;
import app.dialogs.MessageDialogFragment;
import app.dialogs.ProgressDialogFragment;
import dialogs.ReceiptPreviewDialogFragment;
import handlers.FingerprintLoginListener;
import app.login.LoginResultHandler;
import app.intents.AdvancedOptionsPrefs;
import app.intents.AnalyticsTracker;
import app.intents.FeatureFlags;
import app.intents.FileSlotManager;
import app.intents.FileUtils;
import app.intents.FragmentHelper;
import app.intents.IntentFactory;
import app.intents.LoadingMessages;
import helpers.LoginChallengePrefs;
import app.intents.RateTheAppManager;
import helpers.ReceiptSubmission;
import app.intents.TokenManager;
import fingerprint.FingerprintPrefs;
import fingerprint.LoginFlow;
import app.screenloader.AppSettings;
import app.screenloader.ScreenLoader;
import utils.BarcodeUtils;
import utils.CredentialsHelper;
import utils.DocumentFileHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as owning activity for list fragments, as the action-button listener and as the date
 * picker's callback. The date callback only asks the list adapter to redraw, because the picked
 * value is written into the list item by the dialog.
 */
public class ScreenActivity extends BaseScreenActivity implements IOwningActivity, IOnActionButtonClickListener, DatePickerDialogFragment.DateSetCallback {



    /**
     * Created once by populateLists and reused on every later rebind. The same object is cast to
     * OnItemClickListener, OnScrollListener, BindableListAdapter, GroupedListAdapter and
     * ErrorPositioner elsewhere in this class, so an adapter installed here must satisfy the casts
     * that will run against it.
     */
    private BaseAdapter listAdapter;
    /**
     * Built lazily by getOrCreateFileSlotManager and stored in the instance state under
     * "fileSlotManager". clearFileSlotState sets it to null, so the next slot access starts with a
     * fresh manager.
     */
    private FileSlotManager fileSlotManager;
    /**
     * Slot reserved for a camera, camera-roll, storage-picker or organizer activity that is still
     * running. getFileForNextAvailableFileSlot sets it, and the result handlers read it and then
     * clear it. It is saved as "currentFileSlot" so a recreated activity can still finish the
     * attachment.
     */
    private FileSlotManager.FileSlot currentFileSlot;

    /**
     * Target of a direct receipt upload, set by NewReceiptBehavior or the storage-picker path
     * before the file exists. getAndClearPostReceiptUri consumes it. While it is non-null,
     * handleFileSlotResult treats an organizer result as an upload rather than as an attachment.
     */
    private Uri postReceiptUri = null;
    /**
     * Stored in the bundle under the key "displayBlankScreen". When onCreate finds it true and no
     * saved screen, it shows the submitting-receipt loading view instead of loading a screen.
     * handleCapturedImageResult resets it to false.
     */
    private boolean displaySubmittingReceiptLoadingView = false;

    /**
     * The screen currently shown. Many methods read screen.content to pick per-screen behavior, so
     * they expect this field to be set before they run.
     */
    private Screen screen = null;



    /**
     * Display name and content type for slots filled from the storage picker (request code 146).
     * submitPendingReceipts uses them when naming an upload and otherwise falls back to the slot
     * file's own name and a null content type.
     */
    private final Map<FileSlotManager.FileSlot, DocumentFileHelper.FileInfo> fileSlotNames = new HashMap<>();
    /**
     * Built on first use by getListItemOnClickBehaviorTypeToBehaviorMap and then shared by every
     * list bind.
     */
    private Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorMap;
    /**
     * Built on first use by getOnFocusChangeListenerTypeToListenerMap, with a single entry for the
     * claim description field.
     */
    private HashMap<OnFocusChangeListenerType, View.OnFocusChangeListener> focusChangeListenerMap;









    /**
     * When populateLists made no adapter, because the screen has no lists, the ListView keeps only
     * its header views and gets no click or scroll listener.
     */
    private void bindListView(ListView listView) {
        BaseAdapter adapter = getAdapter();
        if (adapter != null) {
            // The adapter doubles as item-click and scroll listener. This cast fails if a future
            // adapter type does not implement these interfaces.
            listView.setOnItemClickListener((AdapterView.OnItemClickListener) adapter);
            listView.setAdapter(adapter);
            listView.setOnScrollListener((AbsListView.OnScrollListener) adapter);
        }
    }



    /**
     * Uses the activity's current screen to decide which managed file slots to delete before
     * leaving.
     */
    private void finishWithResultCode(int result) {
        finishWithScreen(getScreen(), result);
    }

    /**
     * Leaving a form screen first deletes its attached slot files. Only a cancel on a screen
     * marked to log out on back shows the logout; the logout check reads the activity's current
     * screen rather than the screen argument.
     */
    private void finishWithScreen(Screen screen, int result) {
        deleteManagedFileSlotsIfSubmittable(screen);
        if (result == RESULT_CANCELED &&
                ResourceQuery.getShouldScreenLogoutOnBackPressed(getScreen())) {
            showMessageAndLogout(this, "");
        } else {
            try {
                // Calls the superclass back handling directly, because this class's onBackPressed
                // calls back into finishWithScreen and would loop.
                super.onBackPressed();
            } catch (Exception e) {
                // If the back stack cannot be popped, a fresh logged-in home screen is started
                // with CLEAR_TOP and no animation, so the user still lands somewhere usable.
                e.printStackTrace();
                Intent intent = IntentFactory.createLoggingInHomeIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Only screens that can be submitted as a form own slot files, so other screens leave the slot
     * manager untouched.
     */
    private void deleteManagedFileSlotsIfSubmittable(Screen screen) {
        if (ResourceHelper.getIsScreenSubmittableAsForm(screen)){
            deleteAndUnreserveManagedFileSlotsForScreen(screen);
        }
    }

    /**
     * Code 126 writes the photo into the next file slot, which also becomes currentFileSlot. Code
     * 125 writes it into the shared temp file that is later uploaded directly. Any other code only
     * dismisses the dialog.
     */
    private void startCameraCapture(int requestCode) {
        dismissDialog();
        if (requestCode == 126) {
            startActivityForResult(getCameraIntentUsingFileSlot(), requestCode);
        } else if(requestCode == 125){
            startActivityForResult(getCameraIntentUsingTempFile(), requestCode);
        }
    }

    /**
     * Despite the name, this only deletes each slot's file through FileUtils. The caller
     * deleteAndUnreserveManagedFileSlotsForScreen releases the reservations afterwards. A null
     * list does nothing.
     */
    private void unreserveFileSlots(List<FileSlotManager.FileSlot> receiptSlots) {
        if (receiptSlots != null) {
            for (FileSlotManager.FileSlot fileSlot : receiptSlots) {
                FileUtils.getInstance(this).deleteFileForSlot(getOrCreateFileSlotManager(), fileSlot);
            }
        }
    }

    /**
     * Same request-code split as startCameraCapture: 126 fills a file slot and 125 uses the temp
     * file. The result comes back under the same code.
     */
    private void startCameraRollPicker(int requestCode) {
        dismissDialog();
        if (requestCode == 126) {
            startActivityForResult(getCameraRollIntentUsingFileSlot(), requestCode);
        } else if(requestCode == 125){
            startActivityForResult(getCameraRollIntentUsingTempFile(), requestCode);
        }
    }

    /**
     * Both variants start the organizer under result code 145, so onActivityResult cannot tell
     * them apart by code. handleFileSlotResult separates them by whether postReceiptUri is set.
     */
    private void startReceiptOrganizer(int requestCode,  Uri cameraRollShortcutUri) {
        dismissDialog();
        if (requestCode == 126) {
            startActivityForResult(getReceiptOrganizerIntentUsingFileSlot(cameraRollShortcutUri), 145);
        } else if(requestCode == 125){
            startActivityForResult(getReceiptOrganizerIntentUsingTempFile(cameraRollShortcutUri), 145);
        }
    }

    /**
     * The boolean passed to createFileViewIntent is fixed to true here; its meaning lies in
     * IntentFactory.
     */
    private void launchFileIntent(File file, String mediaType, int requestCode) {
        Intent intent = IntentFactory.createFileViewIntent(this, file, mediaType, true);
        // Checks that some installed app can handle the view intent before starting it. Without a
        // handler, startActivityForResult would throw, so a message dialog is shown instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setMessage(getString(R.string.screen_cantopendocument));
            showDialogFragment(dialog);
            return;
        }
        // Only JPEG views are counted in analytics, and the comparison ignores case.
        if ("image/jpeg".equalsIgnoreCase(mediaType)) {
            AnalyticsTracker.getInstance().trackEvent("ViewImage");
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the system content picker, limited to the MIME types allowed by the screen's attach
     * row. Request code 125 (temp-file upload) is sent as 147 and 126 (slot attachment) as 146, so
     * handleSelectedFile knows where the picked file goes. For example, a "ClaimDetails" screen
     * with code 125 looks up the "NewReceipt" item and starts the picker with code 147.
     */
    private void startGalleryPicker(int requestCode) {
        dismissDialog();
        String listItemName;
        // Maps screen content to the name of the row that carries the linked-resource input. The
        // same mapping is repeated in handleReceiptSourceChoice, showUploadOptionsDialog and
        // handleSelectedFile. Unknown content throws IllegalArgumentException.
        switch (screen.content) {
            case "ClaimOptions": listItemName = "ClaimOptionHasAttachedReceipt"; break;
            case "DashboardExpenseForm": listItemName = "DashboardExpenseFormHasAttachedReceipt"; break;
            case "UploadIdvDocuments": listItemName = "UploadIdvDocument"; break;
            case "ClaimDetails": listItemName = "NewReceipt"; break;
            default: throw new IllegalArgumentException("Unexpected ScreenContent type");
        }
        // A screen without the expected row fails here with a NullPointerException, before any
        // picker is started.
        ListItem listItem = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemName, screen));
        Intent intent = IntentFactory.createGetContentIntent(listItem.input.linkedResource.allowedMimeTypes.toArray(new String[0]));
        // Any request code other than 125 or 126 throws after the dialog has already been
        // dismissed.
        switch (requestCode) {
            case 125: startActivityForResult(intent, 147); break;
            case 126: startActivityForResult(intent, 146); break;
            default: throw new IllegalArgumentException("Unknown request code");
        }


    }

    /**
     * displayFileOrFail passes the content title as the second argument. The current intent's
     * extras are copied onto the viewer intent.
     */
    private void openFileInViewer(File file, String mediaType) {
        startActivity(
                IntentFactory.createPdfIntent(this, file.getPath(), mediaType)
                        .putExtras(getIntent()));
    }

    /**
     * Turns a section index and an in-section item index into a flat ListView position through the
     * grouped adapter, so a focused field scrolls into view.
     */
    private void scrollToFocusedItem(int sectionPos, int itemPos) {
        ListView listView = findViewById(R.id.listview_screen);
        listView.setSelection(getScreenListAdapter().getPositionForItem(listView, sectionPos, itemPos));
    }

    /**
     * Picks where the form data comes from. Three bank and transaction-monitoring screens post the
     * previous screen's form followed by this screen's form. EOB summary and the HSA advance
     * affirmation repost only the previous form. Every other screen posts its own fields.
     */
    private void submitFormWithReceipts(Uri uri, List<String> linkedResourceUris) {

        Form form;

        if ( "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content) ||
                    "AddBankInstitutionInformationForm".equals(screen.content) ||
                    "AddUpdateBankAccountMicroDepositActivationNotice".equals(screen.content)) {
            form = Form.concat(IntentFactory.getPreviousForm(this), screen.getScreenAsForm());
        } else if ( "DashboardExpensePayEobSummary".equals(screen.content) ||
                    "HsaDistributionAdvanceAccountAffirmation".equals(screen.content) ){
            // These two screens only confirm a form built on the screen before, so their own
            // fields are not added.
            form = IntentFactory.getPreviousForm(this);
        } else {
            form = screen.getScreenAsForm();
        }
        // Each uploaded receipt is added as another pair under the same key, and null entries are
        // skipped. For example, ["a", null, "b"] adds two pairs.
        for( String linkedResourceUri : linkedResourceUris) {
            if( linkedResourceUri != null ) {
                form.addKeyValuePair("ClaimOptionTemporaryReceiptImageLinkedResource", linkedResourceUri);
            }
        }
        // The transaction-monitoring challenge posts to the URL stored when the challenge was
        // started, not to the action URI passed in.
        Uri finalPostFormUri = "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content) ?
                IntentFactory.getTransactionMonitoringUrl(this) : uri;
        // A null state makes postForm fall back to the action's processing message or to the
        // default loading view.
        LoadingViewType loadingState =  "AddUpdateBankAccountMicroDepositActivationNotice".equals(screen.content) ? null :
                            LoadingMessages.lookupStateByScreenName(screen.content);
        postForm(form.toByteArray(), finalPostFormUri, loadingState);
    }


    /**
     * Loads the screen named by the intent's data URI and shows it through ScreenHandler. With no
     * URI, bindScreen is called with null.
     */
    private void fetchScreenFromCache(){
        Uri uri = IntentFactory.getDataUri(this);

        if ( uri != null ) {
            showLoadingView();
            refreshScreenTitle();


            ScreenHandler<Screen, ScreenActivity> callback = new ScreenHandler<>(this);

            // A plain GET is used when no previous form exists, when a transaction-monitoring URL
            // is stored, or for the two bank view types. Otherwise the previous form is POSTed to
            // the URI and the response is read as a Screen.
            if ( IntentFactory.getPreviousForm(this) == null ||
                    IntentFactory.hasTransactionMonitoringUrl(this) ||
                    ScreenType.BankInstitutionInformation.equals(IntentFactory.getViewType(this)) ||
                    ScreenType.BankAccountMicroDepositActivationNotice.equals(IntentFactory.getViewType(this))){
                CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri.toString(),
                                                        (credentials, errorMessage, isError) -> fetchScreenForUri(uri , callback, credentials, errorMessage, isError));
            } else {
                Form form = IntentFactory.getPreviousForm(this);
                CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri.toString(),
                                                        (credentials, errorMessage, isError) -> postFormForScreen(uri, form, callback, credentials, errorMessage, isError));
            }
        } else {
            bindScreen(null, false);
        }

    }





    private BaseAdapter getAdapter() {
        return listAdapter;
    }


    /**
     * Action buttons are added as list items on the screen itself first, so the cloned lists
     * include them. Receipt flags, row removal and click and focus behaviors are then applied only
     * to the clones. A null or empty list set gives null, which makes populateLists do nothing.
     */
    private List<ScreenList> buildScreenLists(Screen screen) {
        List<ScreenList> lists = screen.lists;
        if ( lists != null && 0 < lists.size() ) {
            // The suppliers create a new listener each time a listener is requested.
            ResourceHelper.addActionsAsListItems(screen, () -> getSubmitListener(), () -> getDismissClickListener(), () -> getNavigateClickListener());
            lists = screen.getClonedLists();
            setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(lists);
            removeClaimOptionHasAttachedReceiptListItemIfNecessary(lists);
            ResourceHelper.setListsBehaviors(lists, getListItemOnClickBehaviorTypeToBehaviorMap(),
                                                    getOnFocusChangeListenerTypeToListenerMap(),
                                                    getString(R.string.CommunicationLh1AcceptHeaderScreen));
        } else {
            lists = null;
        }
        return lists;
    }

    /**
     * Used when a recreated activity has only a saved screen URI. The result goes to
     * handleScreenLoaded. When the credential request reports an error, no request is made.
     */
    private void fetchScreenByUri(final String uri) {
        showLoadingView();

        ScreenActivity loginActivity = this;
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri,
                                                (credentials, errorMessage, isError) -> loginActivity.handleScreenUriLoaded(uri, credentials, errorMessage, isError));

    }





    private boolean isDisplaySubmittingReceiptLoadingView() {
        return displaySubmittingReceiptLoadingView;
    }

    private FileSlotManager getFileSlotManager() {
        return fileSlotManager;
    }


    private void setAdapter(BaseAdapter adapter) {
        listAdapter = adapter;
    }



    private void handleScreenUriLoaded(String uri, Credentials credentials, String errorMessage, boolean isError){
        if (!isError) {
            WebServiceClient.get(uri, Screen.class, true, data -> handleScreenLoaded(data), errorMessage, credentials);
        }
    }

    /**
     * A missing result or missing data logs the user out with an empty message. A valid result
     * replaces the screen and binds it as restored.
     */
    private void handleScreenLoaded(WebServiceResult data){

        if ( data == null || data.data == null){
            BaseActivity.showMessageAndLogout(this, "");
        } else {
            screen = (Screen) data.data;
            hideLoadingView();
            bindScreen(screen, true);
        }
    }

    /**
     * Reads the rate-the-app URI from the loaded settings and lets RateTheAppManager decide
     * whether to show its popup. setScreen calls it each time a screen is set.
     */
    private void handleFocusChanged(ScreenLoader screenLoader){
        Uri uri = screenLoader.getSettings().getRateTheAppUri();
        RateTheAppManager.getOrCreate(this).showRatePopup(this, uri);
    }

    /**
     * Loads the app settings first because the choice between a dialog and the camera depends on
     * camera-roll and organizer settings.
     */
    private void launchFileChooser(int requestCode){
        ScreenLoader.load( this, screenLoader -> handleReceiptSourceChoice(requestCode, screenLoader));
    }

    private void restoreCurrentFileSlot(Serializable savedCurrentFileSlot) {
        setCurrentFileSlot((FileSlotManager.FileSlot) savedCurrentFileSlot);
    }



    /**
     * Picks the adapter type once, from the first lists bound. Exactly one list with a null title
     * gets ContactInfoAdapter; one titled list, or two or more lists, get GroupedListAdapter.
     * Because populateLists reuses the adapter, later binds keep this choice.
     */
    private BaseAdapter createListAdapter(List<ScreenList> lists) {
        int visibleCount = 1;
        BaseAdapter adapter = (visibleCount == lists.size() && lists.get(0).title == null)
                ? new ContactInfoAdapter(this, colorManager)
                : new GroupedListAdapter(this, colorManager);
        return adapter;
    }

    private void setCurrentFileSlot(FileSlotManager.FileSlot fileSlot) {
        currentFileSlot = fileSlot;
    }

    private void restoreFileSlotManager(Serializable savedFileSlotManager) {
        setFileSlotManager((FileSlotManager) savedFileSlotManager);
    }

    private void setFileSlotManager(FileSlotManager fileSlotManager) {
        this.fileSlotManager = fileSlotManager;
    }




    /**
     * Every slot operation goes through here, so a slot manager cleared by clearFileSlotState or
     * missing after recreation is rebuilt on demand.
     */
    private FileSlotManager getOrCreateFileSlotManager() {
        if (getFileSlotManager() == null) {
            setFileSlotManager(FileSlotManager.create());
        }
        return getFileSlotManager();
    }

    /**
     * The banner is added as a non-selectable header, so taps on it reach no item click handling.
     */
    private void addBannerHeader(Screen screen, ListView listView) {
        if (screen.getDisplayBanner()) {
            listView.addHeaderView(getLayoutInflater().inflate(R.layout.view_lmlbanner, null), null, false);
        }
    }

    /**
     * Nothing is added when the screen has no heading. The subheading text is set whether or not
     * it is null.
     */
    private void addHeaderSection(Screen screen, ListView listView) {
        if (screen.heading != null) {
            View view = getLayoutInflater().inflate(R.layout.view_lmlheader, null);
            // The header is added as not selectable. bindScreen calls setContentView first, so
            // each bind adds headers to a fresh ListView and they do not pile up.
            listView.addHeaderView(view, null, false);

            colorManager.styleHeaderContainer(findViewById(R.id.linearlayout_lmlheader));

            TextView headingTextView = findViewById(R.id.textview_lmlheader_heading);
            headingTextView.setText(screen.heading);
            colorManager.styleHeading(headingTextView);

            TextView subheadingTextView =  (TextView) findViewById(R.id.textview_lmlheader_subheading);
            subheadingTextView.setText(screen.subheading);
            colorManager.styleSubheading(subheadingTextView);

        }
    }

    /**
     * Each newly set screen also asks, through the loaded settings, whether to show the
     * rate-the-app popup.
     */
    private void setScreen(Screen screen) {
        ScreenActivity screenActivity = this;
        ScreenLoader.load( this, screenLoader -> screenActivity.handleFocusChanged(screenLoader));
        this.screen = screen;
    }

    /**
     * Cast used for flat-position lookups; it works only while the adapter is a
     * GroupedListAdapter.
     */
    private GroupedListAdapter getScreenListAdapter() {
        return (GroupedListAdapter) getAdapter();
    }

    private ErrorPositioner getSelectableListAdapter() {
        return (ErrorPositioner) getAdapter();
    }

    private void refreshScreenTitle() {
        IntentFactory.applyScreenTitle(this);
    }



    /**
     * Runs when no receipt files remain to upload. Temp files are cleared on every outcome. A
     * failure shows the message only when one exists. A success opens the result's link screen if
     * there is one, then completes with the server message. The current screen's slots are
     * released last.
     */
    private void handleReceiptResult(ReceiptSubmission submission, String unsuccessfulMessage, ConsumerLoginResult consumerLoginResult) {
        FileUtils.getInstance(this).clearAll();
        if (submission.isFailure()) {
            if (unsuccessfulMessage != null) {
                 showInfoDialogFragment(unsuccessfulMessage);
            }
        } else {
            if (consumerLoginResult.hasLinkUri()) {
                startScreen(Uri.parse(consumerLoginResult.link.uri),
                        consumerLoginResult.link.screenTitle,
                        null,
                        BaseActivity.NavigationLevel.Other);
            }
            completeWithMessage(consumerLoginResult.getMessage());
        }
        // Runs after complete, which may already have started finishing the activity.
        deleteAndUnreserveManagedFileSlotsForScreen(getScreen());
    }



    /**
     * Opens the attached file with the media type of the row's first content type and the row's
     * first line as title. If the slot file is missing, displayFileOrFail shows the open-failed
     * dialog.
     */
    private void onReceiptViewChosen(ListItem listItem, ListDialogFragment dialog, DialogInterface dialogInterface, int which) {
        FileSlotManager.FileSlot fileSlot = listItem.getFileSlot();
        File file = getFileForFileSlot(fileSlot);
        displayFileOrFail(file, listItem.uriContentTypes.get(0).mediaType, ResourceQuery.getFirstLineName(listItem), 127);
        dialog.dismiss();
    }

    /**
     * Deletes the slot file, releases the slot and removes the row before closing the dialog.
     */
    private void onReceiptRemoveChosen(ListItem listItem, ListDialogFragment dialog, DialogInterface dialogInterface, int which) {
        removeListItemFromScreenAndClearFileSlot(listItem);
        dialog.dismiss();
    }

    /**
     * Thin adapters from dialog option clicks to the three pickers and the organizer; they carry
     * the original request code through.
     */
    private void onUploadStorageChosen(int requestCode, DialogInterface dialogInterface, int which){
        startGalleryPicker(requestCode);
    }

    private void onUploadPhotosChosen(int requestCode, DialogInterface dialogInterface, int which){
        startCameraRollPicker(requestCode);
    }

    private void onUploadCameraChosen(int requestCode, DialogInterface dialogInterface, int which){
        startCameraCapture(requestCode);
    }

    private void onUploadOrganizerChosen(int requestCode, Uri cameraRollShortcutUri, DialogInterface dialogInterface, int which){
        startReceiptOrganizer(requestCode, cameraRollShortcutUri);
    }

    /**
     * A credential failure shows the screen's submit-failure message and rebinds the screen.
     * Otherwise the form bytes are POSTed and the reply, read as ConsumerLoginResult, goes to
     * ScreenSubmitHandler.
     */
    private void postFormCallback(Uri postFormUri, byte[] postFormBytes, boolean monitorTransaction, ScreenSubmitHandler<?, ?> callback, Credentials credentials, String errorMessage, boolean isError) {
        if (isError) {
            showSubmitFailureAndRebind();
        } else {
            WebServiceClient.post(postFormUri.toString(), postFormBytes,  ConsumerLoginResult.class, true, /*monitorTransaction*/ monitorTransaction, callback, errorMessage, credentials);
        }
    }

    /**
     * The adapter is made on the first bind with lists and later only rebound with the new lists.
     * A screen without lists leaves an existing adapter holding its old data.
     */
    private void populateLists(Screen screen) {
        List<ScreenList> lists = buildScreenLists(screen);
        if ( lists != null ) {
            lists = identityLists(lists);
            BaseAdapter adapter = getAdapter();
            // Keeps the adapter chosen by createListAdapter for the activity's lifetime.
            if (adapter == null) {
                adapter = createListAdapter(lists);
                setAdapter(adapter);
            }
            BindableListAdapter bindableListAdapter = (BindableListAdapter) adapter;
            bindableListAdapter.bindLists(this, lists);
        }
    }

    /**
     * A credential failure is routed like a failed request, through a fresh error-marked result.
     * Otherwise the file is sent as a multipart upload to the receipt URI, with the loading
     * indicator that shows progress.
     */
    private void uploadReceiptCallback(String postReceiptUri, File file, String fileName, String contentType, ReceiptUploadHandler<?, ?> callback, LoadingIndicator indicator, Credentials credentials, String errorMessage, boolean isError) {
        if( isError ) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.uploadFile(postReceiptUri, file, fileName, contentType, ConsumerLoginResult.class, true, callback, indicator, errorMessage, credentials);
        }
    }



    /**
     * Used after the receipt organizer: the selected URI alone identifies the receipt, so the POST
     * has no body.
     */
    private void uploadReceiptFromUri(Uri postReceiptUri, ReceiptUploadHandler<?, ?> callback, Credentials credentials, String errorMessage, boolean isError) {
        if( isError ) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.post(postReceiptUri.toString(), null, ConsumerLoginResult.class, true, false, callback, errorMessage, credentials);
        }
    }


    /**
     * A credential error becomes a generic error result. Otherwise the screen is fetched with GET
     * and bound by ScreenHandler.
     */
    private void fetchScreenForUri(Uri uri, ScreenHandler<Screen, ScreenActivity> callback, Credentials credentials, String errorMessage, boolean isError) {
        if( isError ) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.get(uri.toString(), Screen.class, true, callback, errorMessage, credentials);
        }
    }

    /**
     * Same as fetchScreenForUri, except that the previous screen's form is POSTed and the reply is
     * still read as a Screen.
     */
    private void postFormForScreen(Uri uri, Form screenForm, ScreenHandler<Screen, ScreenActivity> callback, Credentials credentials, String errorMessage, boolean isError) {
        if( isError ) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.post(uri.toString(), screenForm.toByteArray(), Screen.class, true, false, callback, errorMessage, credentials);
        }
    }





    /**
     * One step of the receipt upload loop. A credential error counts this file as failed and moves
     * on through handleLinkedResourceResult. Otherwise the file is uploaded and
     * ReceiptSubmitHandler continues the loop or stops it.
     */
    private void submitReceiptCallback(ReceiptSubmission submission, String lastErrorMessage, ConsumerLoginResult consumerLoginResult, File file, String fileName, String contentType, ReceiptSubmitHandler<?, ?> handler, LoadingIndicator indicator, Credentials credentials, String errorMessage, boolean isError) {
        if (isError) {
            handleLinkedResourceResult(submission, lastErrorMessage, false, consumerLoginResult );
        } else {
            // Every file in one submission goes to the same linked-resource URI taken from
            // consumerLoginResult.
            WebServiceClient.uploadFile(  consumerLoginResult.linkedResourceUriAsText, file, fileName, contentType, ConsumerLoginResult.class, true, handler, indicator,  errorMessage, credentials);

        }
    }






    /**
     * Each call creates a new listener object, so every action row gets its own instance.
     */
    private ValidateAndSubmitListener getSubmitListener() {
        return new ValidateAndSubmitListener();
    }

    private SmartScanDialogClickListener getDismissClickListener() {
        return new SmartScanDialogClickListener();
    }

    private NavigateClickListener getNavigateClickListener() {
        return new NavigateClickListener();
    }

    /**
     * The upload-options dialog appears when an organizer shortcut, camera roll or cloud storage
     * is available. Otherwise the camera starts at once. For example, camera roll disabled, no
     * organizer URI and no "CloudStorage" source means the camera opens directly.
     */
    private void handleReceiptSourceChoice(int requestCode, ScreenLoader screenLoader) {
        String listItemName;
        switch (screen.content) {
            case "ClaimOptions": listItemName = "ClaimOptionHasAttachedReceipt"; break;
            case "DashboardExpenseForm": listItemName = "DashboardExpenseFormHasAttachedReceipt"; break;
            case "UploadIdvDocuments": listItemName = "UploadIdvDocument"; break;
            case "ClaimDetails": listItemName = "NewReceipt"; break;
            default: throw new IllegalArgumentException("Unexpected ScreenContent type");
        }
        ListItem listItem = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemName, screen));
        LinkedResourceInput linkedResourceInput = listItem.input.linkedResource;
        Uri cameraRollShortcutUri = screenLoader.getSettings().getReceiptOrganizerUri();
        boolean showPhotosOption = screenLoader.getSettings().isCameraRollEnabled;
        // A non-null organizer URI from the settings is what enables the shortcut option.
        boolean showShortcutOption = cameraRollShortcutUri != null;
        boolean showStorageOption = linkedResourceInput.allowedDataSources.contains("CloudStorage");

        if (showShortcutOption || showPhotosOption || showStorageOption) {
            showUploadOptionsDialog(requestCode, showPhotosOption, cameraRollShortcutUri);
        } else {
            startCameraCapture(requestCode);
        }
    }

    /**
     * Rebuilds the whole layout for the given screen: analytics, content view, toolbar title,
     * screen field, list styling, banner and heading headers, and then the lists. populateLists
     * must run before bindListView, because the adapter may be created there.
     */
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        trackScreenView(screen);

        // Replacing the content view discards the previous ListView with its headers and
        // listeners.
        setContentView(R.layout.activity_screen);
        setToolbarTitle(screen.title);
        navigateHome();
        // Sets the field only after the toolbar is updated, and before populateLists reads
        // screen-based state through getScreen.
        setScreen(screen);

        ListView listView = findViewById(R.id.listview_screen);
        colorManager.styleListView(listView);
        addBannerHeader(screen, listView);
        addHeaderSection(screen, listView);

        populateLists(screen);
        bindListView(listView);
    }

    /**
     * Completes against the activity's current screen.
     */
    public void completeWithMessage(String message) {
        complete(message, screen);
    }
    /**
     * Leaves as a cancel, so a screen marked to log out on back logs out.
     */
    void finishWithScreenDefault(Screen screen) {
        finishWithScreen(screen, RESULT_CANCELED);
    }

    /**
     * Drops the slot manager, so later slot access creates a new one with nothing reserved.
     */
    public void clearFileSlotState() {
        FileUtils.getInstance(this).clearAll();
        setFileSlotManager(null);
    }

    /**
     * Without a file, shows the open-failed dialog, which also reloads the screen. PDFs open in
     * the in-app viewer with the title. Other types go to an external app through
     * launchFileIntent.
     */
    public void displayFileOrFail(File file, String mediaType, String titleOfTheContent, int requestCode) {
        if (file == null) {
            displayErrorDialogFileOpenFailed();
        } else if (PdfActivity.isPdfMimeType(mediaType)) {
            openFileInViewer(file, titleOfTheContent);
        } else {
            launchFileIntent(file, mediaType, requestCode);
        }
    }

    /**
     * The logging-in flag is cleared as soon as it is read, so only the first loading view after
     * login says LoggingIn.
     */
    void showLoadingView() {
        LoadingViewType state;
        if (IntentFactory.isLoggingIn(this)) {
            state = LoadingViewType.LoggingIn;
            IntentFactory.clearIsLoggingIn(this);
        } else {
            state = LoadingViewType.Loading;
        }
        displayLoadingView(state);
    }

    /**
     * Form screens are saved whole so entered values and attached slots survive recreation. Other
     * screens save only their URI and are fetched again. A null screen saves nothing.
     */
    void saveScreenState(Bundle state) {
        if (ResourceHelper.getIsScreenSubmittableAsForm(getScreen())) {
            state.putSerializable("screen", getScreen());
        } else if (getScreen() != null && getScreen().uri != null) {
            state.putString("screenUri", getScreen().uri);
        }
    }

    /**
     * Drives the sequential upload of attached files. Each call uploads the file in
     * getFirstFileSlot. ReceiptSubmitHandler or a credential error then reaches
     * handleLinkedResourceResult, which calls markResult and this method again. The loop ends when
     * getFirstFileSlot returns null.
     */
    public void submitPendingReceipts(ReceiptSubmission submission, String unsuccessfulMessage, ConsumerLoginResult consumerLoginResult) {
        FileSlotManager.FileSlot fileSlot = submission.getFirstFileSlot();
        if (fileSlot == null) {
            // Both checks below can apply in the same call: the result is handled when no upload
            // URI was given, and the form is finalized whenever a finalize URI exists.
            if (consumerLoginResult.linkedResourceUriAsText == null) {
                handleReceiptResult(submission, unsuccessfulMessage, consumerLoginResult);
            }
            // The finalize POST carries the linked-resource URIs collected during the uploads.
            if (consumerLoginResult.getFinalizeUri() != null) {
                Uri finalizeRequestUri = ResourceHelper.parseUri(consumerLoginResult.getFinalizeUri());
                submitFormWithReceipts(finalizeRequestUri, submission.getLinkedResourceUris());
            }
        } else {
            int currentSubmission = submission.getCurrentNumber();

            int totalSubmissions = submission.getTotalCount();

            // Only the "ClaimsRequiringReceipts" screen shows receipt wording in the counted
            // loading view; every other screen shows document wording.
            LoadingViewType state = "ClaimsRequiringReceipts".equals(screen.content) ? LoadingViewType.SubmittingReceiptWithCount : LoadingViewType.SubmittingDocumentWithCount;

            LoadingIndicator indicator = displayLoadingView(state, currentSubmission, totalSubmissions);

            ReceiptSubmitHandler<ConsumerLoginResult, ScreenActivity> handler = new ReceiptSubmitHandler<>(this, submission, unsuccessfulMessage, consumerLoginResult);
            File file = getFileForFileSlot(fileSlot);
            // Picker-added slots use the picked file's name and type. Camera-filled slots use the
            // slot file's name and no content type.
            String fileName = fileSlotNames.containsKey(fileSlot) ? fileSlotNames.get(fileSlot).getName() : file.getName();
            String contentType = fileSlotNames.containsKey(fileSlot)
                    ? fileSlotNames.get(fileSlot).getContentType()
                    : null;

            ScreenActivity loginActivity = this;

            // Credentials are requested for the linked-resource URI. The upload itself then goes
            // to linkedResourceUriAsText.
            CredentialsHelper.requestWithCredentials( this, FragmentHelper.forActivity(this), consumerLoginResult.getLinkedResourceUri().toString(),
                                                      (credentials, errorMessage, isError) -> loginActivity.submitReceiptCallback(submission, unsuccessfulMessage, consumerLoginResult, file, fileName, contentType, handler, indicator, credentials, errorMessage, isError));
        }
    }

    /**
     * Rebinds the adapter from freshly cloned lists of the current screen, which picks up added or
     * removed attachment rows.
     */
    void refreshListView() {
        populateLists(getScreen());
    }

    /**
     * Fetches the screen again from the intent's data URI.
     */
    public void reloadScreen() {
        fetchScreenFromCache();
    }

    /**
     * Only a null adapter is skipped here; an adapter that is not an ErrorPositioner makes
     * the cast throw.
     */
    public void scrollToSelectedItem() {
        ErrorPositioner listAdapter = getSelectableListAdapter();
        if (listAdapter == null) {
            return;
        }
        ListView listView = findViewById(R.id.listview_screen);
        listView.setSelection(listAdapter.getFirstErrorPosition(listView));
    }

    @Override
    public void onActionButtonClick(ListItem listItem) {
        // an action that only links to a screen opens it, as a tap on such a row does
        if (listItem.onClickBehavior == null && listItem.uri != null) {
            startListItem(listItem, NavigationLevel.Other);
        }
        // The onClick behavior runs even after startListItem has opened the linked screen.
        listItem.executeOnClickBehavior();
    }

    @Override
    public void bindFragmentScreen(Screen screen) {
        bindScreen(screen, false);
    }


    /**
     * Builds a new map on each call. It has a single entry, which turns the "NotSpecified"
     * validation result into the localized message format.
     */
    @Override
    public HashMap<String, String> getInputValidationResultToInputValidationErrorMessageFormatMap() {
        HashMap<String, String> inputValidationResultToInputValidationErrorMessageFormatMap = new HashMap<>();
        inputValidationResultToInputValidationErrorMessageFormatMap.put("NotSpecified", getString(R.string.screen_validationnotspecified));
        return inputValidationResultToInputValidationErrorMessageFormatMap;
    }

    @Override

    public void clearCurrentFileSlot() {
        setCurrentFileSlot(null);
    }

    /**
     * A completed "ClaimOptions" screen counts as a successful action for rate-the-app. An empty
     * or null message shows no toast. The screen decides whether to go home or finish with
     * RESULT_OK.
     */
    @Override
    public void complete(String message, Screen screen) {
        if (screen != null && "ClaimOptions".equals(screen.content)) {
            RateTheAppManager.getOrCreate(this).recordSuccessfulAction();
        }
        if (! TextUtils.isEmpty(message)) {
            showToastMessage(message);
        }
        if(ResourceQuery.getShouldScreenNavigateToHome(screen)){
            goHome();
        } else{
            finishSuccessfully();
        }
    }

    /**
     * Deletes the files first and then releases the reservations in the manager, so a slot is
     * never handed out again while its old file is still there.
     */
    @Override
    public void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen) {
        List<FileSlotManager.FileSlot> receiptSlots =
                ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen);
        unreserveFileSlots(receiptSlots);
        getOrCreateFileSlotManager().unreserve(receiptSlots);
    }

    /**
     * The screen is fetched again before the dialog shows, so the list reflects the current server
     * state.
     */
    @Override
    public void displayErrorDialogFileOpenFailed() {
        fetchScreenFromCache();
        showInfoDialogFragment(getString(R.string.all_cannotopenfileerrormessage));
    }

    /**
     * Uses commitDialog instead of showDialogFragment, and the dialog is not hidden when tapped.
     */
    @Override
    public void displayErrorDialogMaxFileSizeExceedFailed() {
        showInfoDialogFragmentAllowingStateLoss(getString(R.string.screen_errordialogmaxfilesizeexceedfaileddialogmessage), false);
    }

    @Override
    public void displayFile(File file, String mediaType, int requestCode) {
        displayFileOrFail(file, mediaType, null, requestCode);
    }

    /**
     * The single listener scrolls the claim description field into view when it gains focus.
     */
    @Override
    public HashMap<OnFocusChangeListenerType, View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap() {
        if (focusChangeListenerMap == null) {
            focusChangeListenerMap = new HashMap<>();
            focusChangeListenerMap.put(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField, new ScreenActivity.ClaimDescriptionFocusListener());
        }
        return focusChangeListenerMap;
    }

    /**
     * The result is set before leaving so the caller sees RESULT_OK. finishWithScreen then pops
     * back without the logout check, which applies only to cancels.
     */
    @Override
    public void finishSuccessfully() {
        setResult(RESULT_OK);
        finishWithResultCode(RESULT_OK);
    }

    /**
     * Used by NextPageHandler to restore the item click listener that NextPageBehavior removes
     * while a page loads.
     */
    AdapterView.OnItemClickListener getItemClickListener() {
        return (AdapterView.OnItemClickListener) getAdapter();
    }















    /**
     * Single use: the first call returns the URI and clears the field, so a second call returns
     * null.
     */
    @Override
    public Uri getAndClearPostReceiptUri() {
        Uri postReceiptUri = this.postReceiptUri;
        this.postReceiptUri = null;
        return postReceiptUri;
    }

    /**
     * Reserves the next slot and makes it currentFileSlot as a side effect, so building this
     * intent changes state even if the camera is never started.
     */
    @Override
    public Intent getCameraIntentUsingFileSlot() {
        return IntentFactory.createCameraIntent(this, getFileForNextAvailableFileSlot());
    }

    /**
     * The temp-file variant reserves no slot; the photo later goes to getCapturedImage.
     */
    @Override
    public Intent getCameraIntentUsingTempFile() {
        return IntentFactory.createCameraIntent(this, FileUtils.getInstance(this).createTempFile());
    }

    /**
     * Same slot side effect as getCameraIntentUsingFileSlot. The confirm text says document on
     * "UploadIdvDocuments" screens and receipt on all others.
     */
    @Override
    public Intent getCameraRollIntentUsingFileSlot() {
        return IntentFactory.createCameraRollIntent(this, getFileForNextAvailableFileSlot(),
                getString("UploadIdvDocuments".equals(screen.content)
                        ? R.string.cameraroll_dialogdocumentconfirmmessage
                        : R.string.cameraroll_dialogreceiptconfirmmessage));
    }

    @Override
    public Intent getCameraRollIntentUsingTempFile() {
        return IntentFactory.createCameraRollIntent(this, FileUtils.getInstance(this).createTempFile(),
                getString("UploadIdvDocuments".equals(screen.content)
                        ? R.string.cameraroll_dialogdocumentconfirmmessage
                        : R.string.cameraroll_dialogreceiptconfirmmessage));
    }

    @Override
    public File getCapturedImage() {
        return FileUtils.getInstance(this).getTempFile();
    }

    @Override
    public FileSlotManager.FileSlot getCurrentFileSlot() {
        return currentFileSlot;
    }

    @Override
    public File getFileForFileSlot(FileSlotManager.FileSlot fileSlot) {
        return FileUtils.getInstance(this).getFileForSlot(fileSlot, getOrCreateFileSlotManager());
    }

    /**
     * Takes the next free slot, deletes any stale file left in it, then records it as
     * currentFileSlot before returning the file the capture will write.
     */
    @Override
    public File getFileForNextAvailableFileSlot() {
        FileSlotManager fileSlotManager = getOrCreateFileSlotManager();
        FileSlotManager.FileSlot nextAvailableSlot = fileSlotManager.nextAvailableSlot();
        FileUtils.getInstance(this).deleteFileForSlot(fileSlotManager, nextAvailableSlot);
        File file = getFileForFileSlot(nextAvailableSlot);
        setCurrentFileSlot(nextAvailableSlot);
        return file;
    }

    /**
     * One behavior per click type, built once and shared. Types missing from this map get no
     * behavior from it.
     */
    @Override
    public Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap() {
        if (listItemOnClickBehaviorMap == null) {
            listItemOnClickBehaviorMap = new HashMap<>();
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.NextPage, new ScreenActivity.NextPageBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.MailTo, new ScreenActivity.MailToBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.Tel, new ScreenActivity.TelBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.ContainsMediaType, new ScreenActivity.ContainsMediaTypeBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.NewReceipt, new ScreenActivity.NewReceiptBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.DownloadFile, new ScreenActivity.DownloadFileBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.ShowMessage, new ScreenActivity.ShowMessageBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.InputDatePicker, new ScreenActivity.InputDatePickerBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.InputChooser, new ScreenActivity.InputChooserBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.AddLinkedResource, new ScreenActivity.AddLinkedResourceBehavior());





            // Attached local image rows open the view or remove dialog rather than showing the
            // image directly.
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.ShowLocalImageFile, new ScreenActivity.ReceiptActionsBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.PostToUri, new ScreenActivity.PostToUriBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.PostToUriWithConfirm, new ScreenActivity.PostWithConfirmBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.ExternalLink, new ScreenActivity.ExternalLinkBehavior());
            listItemOnClickBehaviorMap.put(ListItemOnClickBehaviorType.UrlControl, new ScreenActivity.ExternalLinkDialogBehavior());
        }
        return listItemOnClickBehaviorMap;
    }

    @Override
    public Intent getNativeCameraIntentUsingTempFile() {
        return IntentFactory.createImageCaptureIntent(this, FileUtils.getInstance(this).createTempFile());
    }

    /**
     * Chooses the error text for a failed attachment upload by screen content. A null result means
     * handleReceiptResult shows no dialog and ReceiptSubmitHandler falls back to the generic error
     * message.
     */
    @Override
    public String getPostLinkedResourceUnsuccessfulMessage(String content) {
        if ("ClaimOptions".equals(content)) {
            return getString(R.string.screen_claimreceipterrordialogmessage);
        } else if ("DashboardExpenseForm".equals(content) || "ExpenseOptions".equals(content)) {
            return getString(R.string.screen_expensereceipterrordialogmessage);
        } else if ("ExpenseOptionsUpdate".equals(content)) {
            return getString(R.string.screen_expenseupdatereceipterrordialogmessage);
        } else if ("UploadIdvDocuments".equals(content)) {
            return getString(R.string.screen_documentserrordialogmessage);
        } else {
            return null;

        }
    }

    @Override
    public Intent getReceiptOrganizerIntentUsingFileSlot(Uri cameraRollShortcutUri) {
        return IntentFactory.createReceiptOrganizerIntent(this, getFileForNextAvailableFileSlot(), cameraRollShortcutUri);
    }

    @Override
    public Intent getReceiptOrganizerIntentUsingTempFile(Uri cameraRollShortcutUri) {
        return IntentFactory.createReceiptOrganizerIntent(this, FileUtils.getInstance(this).createTempFile(), cameraRollShortcutUri);
    }

    /**
     * Ignores results that arrive while the activity is finishing. Otherwise it routes by the
     * login result's status: permission-elevation statuses open the elevation screen, an ended
     * session logs out, a result with a link opens that link, and anything else shows the error
     * dialog.
     */
    @Override
    public void handleObjectFromUnsuccessfulRequest(WebServiceResult<?> webServiceResult) {
        if (isFinishing()){ return; }
        final String twoFactorAuthPermissionsReceiptConfirmationContent = webServiceResult.loginResult.getStatus();
        // The status string is also passed on to build the elevation URI. The screen is started
        // with code 140, and a cancel there makes onActivityResult back out of this screen.
        if ( "HSATransactionPermissionsRequired".equals(twoFactorAuthPermissionsReceiptConfirmationContent) ||
                "SecurityQuestionsPermissionsRequired".equals(twoFactorAuthPermissionsReceiptConfirmationContent) ||
                "UsernamePasswordPermissionsRequired".equals(twoFactorAuthPermissionsReceiptConfirmationContent) ) {
            launchScreenIntent(BarcodeUtils.getElevatePermissionsUri(this, twoFactorAuthPermissionsReceiptConfirmationContent),
                    getString(R.string.elevatepermissions_title),
                                    ScreenType.Generic,
                                    null,
                                    null,
                                    140,
                                    BaseActivity.NavigationLevel.Other, null);
        } else if (webServiceResult.sessionEnded) {
            // back to the login screen with the service's message, as the inactivity timeout leads there
            showMessageAndLogout(this, webServiceResult.loginResult.getMessage());
        } else {
            ConsumerLoginResult loginResult = webServiceResult.loginResult;
            Link link = loginResult.link;
            // A server-supplied link takes priority over showing the error.
            if ( link != null && link.uri != null ) {
                startLinkActivity(link);
            } else {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setLoginResult(loginResult);
                showDialogFragment(errorDialogFragment);
            }
        }
    }

    /**
     * The failure dialog is shown before the fragment screen is rebound.
     */
    @Override
    public void handlePostFragmentFormUnsuccessful(Screen screen) {
        showPostFormUnsuccessfulDialog(screen);
        bindFragmentScreen(screen);
    }

    public Screen getScreen() {
        return screen;
    }

    void restoreScreenFromState(Serializable savedScreen) {
        setScreen((Screen) savedScreen);
    }

    /**
     * Rebinding shows the same screen again with its current values.
     */
    public void showSubmitFailureAndRebind(){
        showPostFormUnsuccessfulDialog(getScreen());
        bindScreen(screen, false);
    }




    /**
     * Records this file's outcome and goes straight back into the upload loop for the next slot.
     */
    void handleLinkedResourceResult(ReceiptSubmission submission, String unsuccessfulMessage, boolean succeeded, ConsumerLoginResult consumerLoginResult) {
        submission.markResult(succeeded);
        submitPendingReceipts(submission, unsuccessfulMessage, consumerLoginResult);
    }

    /**
     * The loading text comes from, in order of priority: the first submit action's processing
     * message, the state passed in, and then the default loading view. That action's
     * monitorTransaction flag is also passed to the POST.
     */
    public void postForm(byte[] postSubmitBytes, Uri postSubmitUri, LoadingViewType loadingState) {

        Action mainAction = ResourceHelper.getFirstSubmitAction(screen);
        boolean monitorTransaction = (mainAction != null && mainAction.monitorTransaction);

        if (mainAction != null && mainAction.processingMessage != null) {
            displayLoadingView(mainAction.processingMessage);
        } else if( loadingState != null ) {
            displayLoadingView(loadingState);
        } else {
            showLoadingView();
        }
        ScreenSubmitHandler<ConsumerLoginResult, ScreenActivity> callback = new ScreenSubmitHandler<>(this);
        ScreenActivity loginActivity = this;
        CredentialsHelper.requestWithCredentials( this, FragmentHelper.forActivity(this), postSubmitUri.toString(),
                                                 (credentials, errorMessage, isError) -> loginActivity.postFormCallback(postSubmitUri, postSubmitBytes, monitorTransaction, callback, credentials, errorMessage, isError));
    }





    /**
     * The four empty handlers give the dialogs' OK buttons a listener; AlertDialog dismisses
     * itself on a button click.
     */
    private static void onUploadFileNullOk(DialogInterface dialog, int which) {
    }

    private static void onUploadFileTooLargeOk(DialogInterface dialog, int which) {
    }

    private static void onSlotFileNullOk(DialogInterface dialog, int which) {
    }

    private static void onSlotFileTooLargeOk(DialogInterface dialog, int which) {
    }

    /**
     * Builds the option list from the screen's attach row and the settings. Cloud storage, when
     * allowed, replaces the photos option. Camera is always offered. The organizer is offered on
     * non-document screens with a shortcut URI. For example, a receipt screen with camera roll on,
     * no "CloudStorage" and an organizer URI gets photos, camera and organizer.
     */
    private void showUploadOptionsDialog(int requestCode, boolean showPicturesOption, Uri cameraRollShortcutUri) {
        ListDialogFragment dialog = new ListDialogFragment();
        ArrayList<ListDialogFragment.ListDialogOption> options = new ArrayList<>();
        String title;

        boolean isDocumentScreen = "UploadIdvDocuments".equals(screen.content);

        String listItemName;
        switch (screen.content) {
            case "ClaimOptions": listItemName = "ClaimOptionHasAttachedReceipt"; break;
            case "DashboardExpenseForm": listItemName = "DashboardExpenseFormHasAttachedReceipt"; break;
            case "UploadIdvDocuments": listItemName = "UploadIdvDocument"; break;
            case "ClaimDetails": listItemName = "NewReceipt"; break;
            default: throw new IllegalArgumentException("Unexpected ScreenContent type");
        }
        ListItem listItem = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemName, screen));
        LinkedResourceInput linkedResource = listItem.input.linkedResource;
        title = getString(isDocumentScreen
                            ?   R.string.singlechoicelistdialog_documentuploadtitle
                            :   R.string.singlechoicelistdialog_receiptuploadtitle);
        // Photos and storage are mutually exclusive: with "CloudStorage" allowed the photos option
        // is not added even if the camera roll is enabled.
        if (linkedResource.allowedDataSources.contains("CloudStorage")) { // allow both storage and camera
            DialogInterface.OnClickListener listener = (dialog1, which) -> onUploadStorageChosen(requestCode, dialog1, which);
            options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadstorageaccessframework), listener));
        } else if (showPicturesOption) { // allow both picture and camera
            DialogInterface.OnClickListener listener = (dialog1, which) -> onUploadPhotosChosen(requestCode, dialog1, which);
            options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadphotos), listener));
        }

        // Camera is added on every path, so the dialog has at least one option.
        DialogInterface.OnClickListener listener = (dialog1, which) -> onUploadCameraChosen(requestCode, dialog1, which);
        options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadcamera), listener));



        // Document screens never offer the organizer.
        if (!isDocumentScreen && cameraRollShortcutUri != null) {
            DialogInterface.OnClickListener listener2 = (dialog1, which) -> onUploadOrganizerChosen(requestCode, cameraRollShortcutUri, dialog1, which);
            options.add(new ListDialogFragment.ListDialogOption(getString(R.string.all_receiptorganizertitle), listener2));
        }
        // The meaning of the final true flag lies in ListDialogFragment.configure.
        dialog.configure(title, options, true);
        showDialogFragment(dialog);
    }


    /*
    Activity Results Below
     */

    private void handleCapturedImageResult(int resultCode) {
        // Handles the temp-file camera path (code 125). The loading flag is reset first. An OK
        // result whose file exists is uploaded as a JPEG to postReceiptUri; a missing file shows
        // the open-failed dialog.
        setDisplaySubmittingReceiptLoadingView(false);
        if (RESULT_OK == resultCode) {
            File selectedFile = getCapturedImage();
            if (selectedFile.exists()) {
                uploadFile(selectedFile, null, "image/jpeg");
            } else {
                displayErrorDialogFileOpenFailed();
            }
        }
    }


    /**
     * Handles the slot camera path (code 126). On OK, a file within the MAX_FILE_SIZE flag is
     * added as an attachment row. On cancel the slot is released. The current slot is cleared on
     * every path.
     */
    private void handleFileSlotCameraResult(int resultCode) {
        FileSlotManager.FileSlot fileSlot = getCurrentFileSlot();
        if (RESULT_OK == resultCode) {
            File file = getFileForFileSlot(fileSlot);
            if (file.exists()) {
                // The comparison includes the limit: with a limit of 1000 bytes, a 1000-byte file
                // is accepted and a 1001-byte file shows the size dialog.
                long maxUploadSize = FeatureFlags.getInstance().getLong(FeatureFlags.MAX_FILE_SIZE);
                if (file.length() <= maxUploadSize ){
                    ResourceHelper.addLinkedResourceListItem(getScreen(), fileSlot, fileSlotNames);
                    refreshListView();
                } else {
                    displayErrorDialogMaxFileSizeExceedFailed();
                }
            } else {
                displayErrorDialogFileOpenFailed();
            }
        } else if( RESULT_CANCELED == resultCode) {
            unreserveFileSlot(fileSlot);
        }
        clearCurrentFileSlot();
    }

    /**
     * Requires postReceiptUri to be set; the toString call below throws otherwise. A null fileName
     * or contentType is passed through to the upload as is.
     */
    private void uploadFile(File file, String fileName, String contentType) {
        LoadingIndicator indicator = displayLoadingView(LoadingViewType.SubmittingReceipt);
        refreshScreenTitle();
        // Consuming the URI here means a second upload cannot reuse it by accident.
        String finalPostReceiptUri = getAndClearPostReceiptUri().toString();

        ReceiptUploadHandler<ConsumerLoginResult, ScreenActivity> callback = new ReceiptUploadHandler<>(this);
        ScreenActivity loginActivity = this;
        CredentialsHelper.requestWithCredentials( this, FragmentHelper.forActivity(this), finalPostReceiptUri, (credentials, errorMessage, isError) -> loginActivity.uploadReceiptCallback(finalPostReceiptUri, file, fileName, contentType, callback, indicator, credentials, errorMessage, isError));
    }



    /**
     * A null intent, which a cancelled picker can return, is ignored. Code 147 uploads the picked
     * file directly to the attach row's URI. Code 146 copies it into a new slot as an attachment.
     * Both check the row's maximalFileSize first.
     */
    private void handleSelectedFile(int requestCode, int resultCode, Intent data) {
        // Returning here also skips clearCurrentFileSlot, so a slot reserved for code 146 stays
        // current.
        if (null == data) {
            return;
        }
        String listItemName;
        switch (screen.content) {
            case "ClaimOptions": listItemName = "ClaimOptionHasAttachedReceipt"; break;
            case "DashboardExpenseForm": listItemName = "DashboardExpenseFormHasAttachedReceipt"; break;
            case "UploadIdvDocuments": listItemName = "UploadIdvDocument"; break;
            case "ClaimDetails": listItemName = "NewReceipt"; break;
            default: throw new IllegalArgumentException("Unexpected ScreenContent type");
        }
        ListItem listItem = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemName, screen));
        LinkedResourceInput linkedResource = listItem.input.linkedResource;
        if (RESULT_OK == resultCode) {
            Uri selectedUri = Objects.requireNonNull(data.getData());
            DocumentFileHelper fileUtils = DocumentFileHelper.INSTANCE;
            final String fileName = fileUtils.getFileName(this, selectedUri);
            final String contentType = fileUtils.getContentType(this, selectedUri);
            switch (requestCode) {
                // The upload target is taken again from the attach row, not from the value
                // NewReceiptBehavior may have set.
                case 147:
                    postReceiptUri = Uri.parse(linkedResource.uri);
                    File tmpFile = fileUtils.getFileFromUri(this, selectedUri);
                    // A file that cannot be read from the URI shows the server's generic upload
                    // error.
                    if (tmpFile == null) {
                        new AlertDialog.Builder(this).setMessage(linkedResource.fileUploadGenericErrorMessage)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> onUploadFileNullOk(dialog, which)).show();
                    } else if (tmpFile.length() > linkedResource.maximalFileSize) {
                        new AlertDialog.Builder(this).setMessage(linkedResource.fileSizeErrorMessage)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> onUploadFileTooLargeOk(dialog, which)).show();
                    } else {
                        uploadFile(tmpFile, fileName, contentType);
                    }
                    break;
                // Reserves a slot, copies the picked content into it, and releases the slot again
                // if the copy failed or is too large.
                case 146:
                    // Also sets currentFileSlot, which the next line relies on.
                    File file = getFileForNextAvailableFileSlot();
                    File fileFromCameraRoll = fileUtils.copyToFile(this, selectedUri, file);
                    FileSlotManager.FileSlot fileSlot = getCurrentFileSlot();
                    if (fileFromCameraRoll == null) {
                        unreserveFileSlot(fileSlot);
                        new AlertDialog.Builder(this).setMessage(linkedResource.fileUploadGenericErrorMessage)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> onSlotFileNullOk(dialog, which)).show();
                    } else if (fileFromCameraRoll.length() > linkedResource.maximalFileSize) {
                        unreserveFileSlot(fileSlot);
                        // The "{0}" placeholder in the size message is replaced by the picked
                        // file's name; the direct-upload branch shows the message unchanged.
                        new AlertDialog.Builder(this).setMessage(linkedResource.fileSizeErrorMessage.replace("{0}", fileName))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> onSlotFileTooLargeOk(dialog, which)).show();
                    } else {
                        // Remembered so a later upload can send the original name and type instead
                        // of the slot's file name.
                        fileSlotNames.put(fileSlot, new DocumentFileHelper.FileInfo(fileName, contentType));
                        ResourceHelper.addStorageAccessFrameworkListItem(getScreen(), fileSlot, fileName, contentType);
                        refreshListView();
                    }
                    // Cleared only on the OK path; other result codes leave currentFileSlot as it
                    // is.
                    clearCurrentFileSlot();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown request code");
            }
        }
    }

    /**
     * Routes a receipt-organizer result (code 145). A pending postReceiptUri means the user was
     * uploading a new receipt. Otherwise the organizer filled currentFileSlot as an attachment.
     */
    private void handleFileSlotResult(int resultCode, Intent data) {
        if (postReceiptUri != null) {
            // receipt upload
            if (RESULT_OK == resultCode) {
                Uri cameraRollShortcutUri = (Uri) data.getParcelableExtra("SelectedListItemUri");
                // BarcodeUtils combines the organizer's selected item URI with the pending upload
                // URI; the pending URI is consumed either way.
                Uri uri = BarcodeUtils.resolveSelectedUri(cameraRollShortcutUri, getAndClearPostReceiptUri());

                ReceiptUploadHandler<ConsumerLoginResult, ScreenActivity> callback = new ReceiptUploadHandler<>(this);

                ScreenActivity loginActivity = this;
                CredentialsHelper.requestWithCredentials( this, FragmentHelper.forActivity(this), uri.toString(), (credentials, errorMessage, isError) -> loginActivity.uploadReceiptFromUri(uri, callback, credentials, errorMessage, isError));
            }
        } else {
            // receipt attachment
            FileSlotManager.FileSlot fileSlot = getCurrentFileSlot();
            // On OK the organizer's file name and content type extras label the new row. A cancel
            // releases the slot.
            if (RESULT_OK == resultCode) {
                Uri cameraRollShortcutUri = (Uri) data.getParcelableExtra("SelectedListItemUri");
                File file = getFileForFileSlot(fileSlot);
                if (file.exists()) {
                    final String fileName = data.getStringExtra("FileName");
                    final String contentType = data.getStringExtra("ContentType");
                    ResourceHelper.addReceiptOrganizerLinkedResourceListItem(getScreen(), fileSlot, cameraRollShortcutUri, fileName, contentType);
                    refreshListView();
                } else {
                    displayErrorDialogFileOpenFailed();
                }
            } else if( RESULT_CANCELED == resultCode) {
                unreserveFileSlot(fileSlot);
            }
            clearCurrentFileSlot();
        }
    }















    /**
     * Routes activity results by request code. Every result is ignored while advanced options are
     * enabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(AdvancedOptionsPrefs.getInstance(this).isAdvancedOptionsEnabled()) {
            return;
        }
        // Codes with bits above the low 16 set come from fragment-started requests;
        // FragmentActivity uses those bits to route them, so they go to super unchanged.
        if( ( requestCode >> 16 ) != 0 ) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Decides whether returning from a child screen rebinds the kept screen or fetches it
        // again.
        boolean usesForm = ResourceHelper.getIsScreenSubmittableAsForm(getScreen());
        // Code 123 marks a return from viewing a downloaded file, whose temporary copy is
        // discarded.
        if( 123 == requestCode ) {
            FileUtils.getInstance(this).discardTempFile();
        } else if( 125 == requestCode ) {
            handleCapturedImageResult(resultCode);
        } else if (146 == requestCode || 147 == requestCode) {
            handleSelectedFile(requestCode, resultCode, data);
        } else if (141 == requestCode) {
            if(resultCode == RESULT_OK) {
                fetchScreenFromCache();
            } else{
                finish();
            }
        } else if (usesForm && REQUEST_CODE_SCREEN == requestCode) {
            // A form screen is rebound from memory so the user's entered values are kept.
            bindScreen(getScreen(), false);
        } else if (140 == requestCode && resultCode == RESULT_CANCELED) {
            // Cancelling the permission-elevation screen leaves this screen too.
            onBackPressed();
        } else if (!usesForm && (REQUEST_CODE_SCREEN == requestCode || 140 == requestCode)) {
            // A non-form screen is fetched again so it shows server changes made by the child
            // screen.
            fetchScreenFromCache();
        } else if (126 == requestCode) {
            handleFileSlotCameraResult(resultCode);
        } else if(requestCode == 143) {
            // Code 143 is passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        } else if(requestCode == 145) {
            handleFileSlotResult(resultCode, data);
        }
    }

    /**
     * Back counts as a cancel, which deletes form slot files and may log out.
     */
    @Override
    public void onBackPressed() {
        finishWithResultCode(RESULT_CANCELED);
    }

    /**
     * Restores the slot manager and current slot before anything is bound, so attachment rows and
     * pending results can find their files. Then it shows, in priority order: a saved form screen,
     * the submitting-receipt loading view, a screen passed in the intent, a saved screen URI, or
     * the screen at the intent's data URI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Screen savedScreen = null;
        String screenUri = null;
        // The flag is restored first because it decides the second choice below.
        if (savedInstanceState != null) {
            setDisplaySubmittingReceiptLoadingView(savedInstanceState.getBoolean("displayBlankScreen"));
            savedScreen = (Screen) savedInstanceState.getSerializable("screen");
            screenUri = savedInstanceState.getString("screenUri");
            Serializable savedFileSlotManager = savedInstanceState.getSerializable("fileSlotManager");
            if (savedFileSlotManager != null) {
                restoreFileSlotManager(savedFileSlotManager);
            }
            Serializable savedCurrentFileSlot = savedInstanceState.getSerializable("currentFileSlot");
            if (savedCurrentFileSlot != null) {
                restoreCurrentFileSlot(savedCurrentFileSlot);
            }
        }

        if (savedScreen != null) {
            bindScreen(savedScreen, true);
        } else if (isDisplaySubmittingReceiptLoadingView()) {
            // An upload was in progress when the activity was recreated, so only the loading view
            // is shown until its result returns.
            displayLoadingView(LoadingViewType.SubmittingReceipt);
            refreshScreenTitle();
        } else {
            // A screen handed over in the intent is bound directly, without a request.
            Screen intentScreen = IntentFactory.getScreen(this);
            if ( intentScreen == null ) {
                if ( screenUri != null ) {
                    fetchScreenByUri(screenUri);
                } else {
                    fetchScreenFromCache();
                }
            } else {
                bindScreen(intentScreen, false);
            }
        }
    }

    /**
     * The picked date has already been written to the item, so a redraw is enough.
     */
    @Override
    public void onDateSet() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after onCreate and fills in only what onCreate left null. The screen is set but not
     * bound here. postReceiptUri is restored only in this method, and the loading flag is set
     * again from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A screen bound by onCreate is not replaced.
        if (getScreen() == null) {
            Serializable savedScreen = savedInstanceState.getSerializable("screen");
            if (savedScreen != null) {
                restoreScreenFromState(savedScreen);
            }
        }
        if (getFileSlotManager() == null) {
            Serializable savedFileSlotManager = savedInstanceState.getSerializable("fileSlotManager");
            if (savedFileSlotManager != null) {
                restoreFileSlotManager(savedFileSlotManager);
            }
        }
        if (getCurrentFileSlot() == null) {
            Serializable savedCurrentFileSlot = savedInstanceState.getSerializable("currentFileSlot");
            if (savedCurrentFileSlot != null) {
                restoreCurrentFileSlot(savedCurrentFileSlot);
            }
        }
        // May restore null, which clears any pending upload target.
        postReceiptUri = (Uri) savedInstanceState.getParcelable("postReceiptUri");
        setDisplaySubmittingReceiptLoadingView(savedInstanceState.getBoolean("displayBlankScreen"));
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back. Null slot state is
     * omitted, while postReceiptUri is written even when it is null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveScreenState(outState);
        FileSlotManager fileSlotManager = getFileSlotManager();
        if (fileSlotManager != null) {
            outState.putSerializable("fileSlotManager", fileSlotManager);
        }
        FileSlotManager.FileSlot fileSlot = getCurrentFileSlot();
        if (fileSlot != null) {
            outState.putSerializable("currentFileSlot", fileSlot);
        }
        outState.putParcelable("postReceiptUri", postReceiptUri);
        outState.putBoolean("displayBlankScreen", isDisplaySubmittingReceiptLoadingView());
    }

    /*
    Sends a screen view to analytics.
     */
    protected void trackScreenView(Screen screen) {
        // A null screen records no analytics view.
        if (screen != null) {
            AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);
        }
    }

    /**
     * The rule for dropping the claim-option attach row lives in ResourceHelper; it is given the
     * slots currently in use.
     */
    @Override
    public void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists){
        ResourceHelper.removeClaimOptionHasAttachedReceiptListItemIfNecessary(lists, getOrCreateFileSlotManager().getFileSlotsInUse());
    }

    /**
     * Removing an attachment deletes its file, releases its slot, removes the row from the screen
     * and rebinds the list, in that order.
     */
    @Override
    public void removeListItemFromScreenAndClearFileSlot(ListItem listItem) {
        FileSlotManager.FileSlot fileSlot = listItem.getFileSlot();
        // The file is deleted before the slot is released so a reused slot never exposes the old
        // file.
        FileUtils.getInstance(this).deleteFileForSlot(getOrCreateFileSlotManager(), fileSlot);
        unreserveFileSlot(fileSlot);
        ResourceHelper.removeLinkedResourceListItem(getScreen(), listItem);
        refreshListView();
    }

    @Override
    public void setDisplaySubmittingReceiptLoadingView(boolean displaySubmittingReceiptLoadingView) {
        this.displaySubmittingReceiptLoadingView = displaySubmittingReceiptLoadingView;
    }

    @Override
    public void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> lists){
        ResourceHelper.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(lists);
    }



    /**
     * The dialog has no title; the boolean flags are passed as false and true.
     */
    @Override
    public void showInfoDialogFragment(String message) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setMessage(null, message, false, true);
        showDialogFragment(errorDialogFragment);
    }

    /**
     * Same dialog, committed through commitDialog, with the caller deciding whether a tap hides
     * it.
     */
    @Override
    public void showInfoDialogFragmentAllowingStateLoss(String message, boolean hideDialogWhenTapped) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setMessage(null, message, false, hideDialogWhenTapped);
        commitDialog(errorDialogFragment);
    }

    /**
     * The adapter is handed to the dialog along with the title and value set.
     */
    @Override
    public void showInputChooserDialog(ListItem item, BaseAdapter adapter) {
        String title = item.input.title;
        ChooserInputValueSet valueSet = item.input.chooser.valueSet;
        InputChooserDialogFragment inputChooserDialogFragment = new InputChooserDialogFragment();
        inputChooserDialogFragment.setInputValues(title, valueSet, adapter);
        showDialogFragment(inputChooserDialogFragment);
    }

    /**
     * The dropFocus flag is passed to the picker dialog as given.
     */
    @Override
    public void showInputDatePickerDialog(ListItem item, boolean dropFocus) {
        DatePickerDialogFragment dialog = DatePickerDialogFragment.createInstance(item.getListItemInputDatePicker(), dropFocus);
        showDialogFragment(dialog);
    }

    /**
     * A null or empty failure message shows nothing.
     */
    @Override
    public void showPostFormUnsuccessfulDialog(Screen screen) {
        String failedMessage = screen.getSubmitFailureMessage();
        if (failedMessage != null && !failedMessage.isEmpty()) {
            MessageDialogFragment dialogFragment = new MessageDialogFragment();
            dialogFragment.setMessage(failedMessage);
            showDialogFragment(dialogFragment);
        }
    }

    /**
     * Offers View and Remove for one attached file. The title says document on
     * "UploadIdvDocuments" screens and receipt on all others.
     */
    @Override
    public void showReceiptActionsDialog(ListItem listItem) {
        ListDialogFragment dialog = new ListDialogFragment();
        DialogInterface.OnClickListener viewListener = (dialogInterface, which) -> onReceiptViewChosen(listItem, dialog, dialogInterface, which);
        DialogInterface.OnClickListener removeListener = (dialogInterface, which) -> onReceiptRemoveChosen(listItem, dialog, dialogInterface, which);
        ArrayList<ListDialogFragment.ListDialogOption> options = new ArrayList<>();
        options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_actionview), viewListener));
        options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_actionremove), removeListener));
        dialog.configure(getString("UploadIdvDocuments".equals(screen.content)
                ? R.string.singlechoicelistdialog_documentactiontitle
                : R.string.singlechoicelistdialog_receiptactiontitle), options, true);
        showDialogFragment(dialog);
    }

    @Override
    public void showToast(ConsumerLoginResult result) {
        showToastMessage(result.getMessage());
    }

    /**
     * Goes through getOrCreateFileSlotManager, so releasing a slot after the manager was cleared
     * works on a fresh manager.
     */
    @Override
    public void unreserveFileSlot(FileSlotManager.FileSlot fileSlot) {
        FileSlotManager fileSlotManager = getOrCreateFileSlotManager();
        fileSlotManager.unreserveSlot(fileSlot);
    }

    /**
     * Returns the same list object.
     */
    private List<ScreenList> identityLists(List<ScreenList> lists) {
        return lists;
    }

    @Override
    public void hideLoadingView() {
    }

    /**
     * Scrolls a focused claim description field into view. The view must carry both Integer
     * position tags; a missing tag fails when unboxed.
     */
    private class ClaimDescriptionFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean inFocus) {
            if( inFocus) {
                // The adapter stores the section and item positions as view tags when it binds the
                // row.
                int sectionPosition = (Integer) view.getTag(R.id.keyAdapterSectionPosition);
                int itemPosition = (Integer) view.getTag(R.id.keyItemPositionWithinAdapter);
                scrollToFocusedItem(sectionPosition, itemPosition);
            }
        }
    }





    /**
     * Attached-file rows open the view or remove dialog.
     */
    private class ReceiptActionsBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            showReceiptActionsDialog(listItem);
        }
    }
    /**
     * Request code 126 adds the chosen file as a slot attachment on the screen.
     */
    private class AddLinkedResourceBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            launchFileChooser(126);
        }
    }



    /**
     * Sets the upload target before choosing a source, because the temp-file result handlers and
     * the organizer path read postReceiptUri when the result returns.
     */
    private class NewReceiptBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            // The URI comes from the row's own linked-resource input.
            postReceiptUri = Uri.parse(listItem.input.linkedResource.uri);
            launchFileChooser(125);
        }
    }

    /**
     * The adapter is passed so the chooser dialog has it along with the values.
     */
    private class InputChooserBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            BaseAdapter adapter = getAdapter();
            showInputChooserDialog(listItem, adapter);
        }
    }

    private class InputDatePickerBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
           showInputDatePickerDialog(listItem, false);
        }
    }

    /**
     * A message with an image tag shows that image in an AlertDialog. Any other message uses
     * ErrorDialogFragment with title and text.
     */
    private class ShowMessageBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            ListItemMessage message = listItem.listItemMessage;
            // The message's text is not shown in the image variant.
            if (message.imageTag != null) {

                ImageView imageView = new ImageView(ScreenActivity.this);
                switch (message.imageTag) {
                    case "WhereToFindRoutingNumberImage":
                        imageView.setImageDrawable(getDrawable(R.drawable.routing_number_help_image));
                        break;
                    // Only one image tag is known; any other tag throws.
                    default:
                        throw new IllegalArgumentException("Unknown ListItemMessage ImageTag");
                }
                imageView.setPadding(10,0,10, 0);

                new AlertDialog.Builder(ScreenActivity.this)
                        .setTitle(message.title)
                        .setView(imageView)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                ErrorDialogFragment dialog = new ErrorDialogFragment();
                dialog.setMessage(message.title, message.text, false, false);
                showDialogFragment(dialog);
            }
        }
    }



    /**
     * Loads the next page of rows. Item clicks are switched off and the tapped row becomes a
     * loading row while the request runs. NextPageHandler restores the click listener when the
     * page arrives.
     */
    private class NextPageBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            ListView listView = findViewById(R.id.listview_screen);
            // Without this, a second tap could start another request for the same page.
            listView.setOnItemClickListener(null);
            String uriString = listItem.getUri().toString();
            // The row is changed after its URI is read, since the conversion may replace the row's
            // content.
            ResourceHelper.convertToNextPageLoadingListItem(listItem, getString(R.string.all_loading));
            getAdapter().notifyDataSetChanged();

            NextPageHandler<ScreenList, ScreenActivity> callback = new NextPageHandler<>(ScreenActivity.this);
            CredentialsHelper.requestWithCredentials( ScreenActivity.this, FragmentHelper.forActivity(ScreenActivity.this), uriString, (credentials, errorMessage, isError) -> requestNextPage(uriString, callback, credentials, errorMessage, isError));
        }

        /**
         * A credential error is reported like a failed request, and the click listener stays off.
         */
        private void requestNextPage(String uriString, NextPageHandler<?, ?> callback, Credentials credentials, String errorMessage, boolean isError) {
            if( isError ) {
                handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
            } else {
                WebServiceClient.get(uriString, ScreenList.class, true, callback, errorMessage, credentials);
            }
        }
    }

    /**
     * Rows with a linked media type open through openLinkedReceiptFromItem.
     */
    private class ContainsMediaTypeBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            openLinkedReceiptFromItem(listItem, BaseActivity.NavigationLevel.Other);
        }
    }

    /**
     * The row's mailto URI is parsed into address and fields for the email intent.
     */
    private class MailToBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            MailTo listItemMailTo = MailTo.parse(listItem.uri);
            Intent intent = IntentFactory.createEmailIntent(getApplicationContext(), listItemMailTo);
            startActivity(intent);
        }
    }

    /**
     * Opens the tel URI with a generic view intent.
     */
    private class TelBehavior implements IListItemOnClickBehavior {

        @Override
        public void execute(ListItem listItem) {
            startActivity(IntentFactory.createViewIntent(listItem.getUri()));
        }
    }





    /**
     * Shows a progress dialog, downloads the bytes and hands them to DownloadFileHandler, which
     * saves and opens the file. The progress text is chosen from the row's first content type.
     */
    private class DownloadFileBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            showDialogFragment(ProgressDialogFragment.newInstance(getString(getDownloadMessageId(listItem.uriContentTypes.get(0).mediaType))));
            DownloadFileHandler<byte[], ScreenActivity> callback = new DownloadFileHandler<>(ScreenActivity.this);

            String uriString = listItem.getUri().toString();
            CredentialsHelper.requestWithCredentials( ScreenActivity.this,FragmentHelper.forActivity(ScreenActivity.this),uriString, (credentials, errorMessage, isError) -> handleDownload(uriString,callback, credentials, errorMessage, isError));
        }
        /**
         * Only "application/pdf" gets the PDF text; every other type gets the receipt text.
         */
        private int getDownloadMessageId(String contentType) {
            int id;
            if ("application/pdf".equals(contentType)) {
                id = R.string.screen_downloadingpdfdialogmessage;
            } else {
                id = R.string.screen_downloadingreceiptdialogmessage;
            }
            return id;
        }

        /**
         * A credential error becomes a generic error result.
         */
        private void handleDownload(String uriString, DownloadFileHandler<?, ?> callback, Credentials credentials, String errorMessage, boolean isError) {
            if( isError ) {
                handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
            } else {
                WebServiceClient.get(uriString, byte[].class, true, callback, errorMessage, credentials);
            }
        }
    }

    /**
     * Asks for confirmation before leaving the app. The dialog title is the row's screen title,
     * and the link opens only after OK.
     */
    private class ExternalLinkBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setup(listItem.screenTitle, getString(R.string.externallink_dialogmessage),
                    (dialog1, which) -> startLinkAfterConfirm(listItem, dialog1, which),
                    getString(android.R.string.ok), getString(android.R.string.cancel));
            showDialogFragment(dialog);
        }

        private void startLinkAfterConfirm(ListItem listItem, DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(IntentFactory.createViewIntent(listItem.getUri()));
        }
    }

    /**
     * Same confirmation as ExternalLinkBehavior, but titled with the row's first line name and
     * with the raw uri string parsed again.
     */
    private class ExternalLinkDialogBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {

            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setup(ResourceQuery.getFirstLineName(listItem), getString(R.string.externallink_dialogmessage),
                    (dialog1, which) -> startLinkAfterConfirm(listItem, dialog1, which),
                    getString(android.R.string.ok), getString(android.R.string.cancel));
            showDialogFragment(dialog);
        }

        private void startLinkAfterConfirm(ListItem listItem, DialogInterface dialog, int which) {
            startActivity(IntentFactory.createViewIntent(Uri.parse(listItem.uri)));
        }
    }

    /**
     * The confirmation dialog gets the URI to post, the message, and a loading state looked up
     * from the row's content as a bank account key.
     */
    private class PostWithConfirmBehavior implements IListItemOnClickBehavior {
        @Override
        public void execute(ListItem listItem) {
            ListItemMessage message = listItem.listItemMessage;
            // The same content string is passed to the dialog as well.
            LoadingViewType state = LoadingMessages.lookupStateByBankAccountKey(listItem.content);
            ReceiptPreviewDialogFragment dialog = new ReceiptPreviewDialogFragment();
            dialog.setContent(listItem.getUri(), message.title, message.text, state, listItem.content);
            showDialogFragment(dialog);
        }
    }

    /**
     * Posting is left to DeleteExpenseDialog, which receives only the row's URI.
     */
    private class PostToUriBehavior implements IListItemOnClickBehavior{
        @Override
        public void execute(ListItem listItem) {
            DeleteExpenseDialog dialog = new DeleteExpenseDialog();
            dialog.setUri(listItem.getUri());
            showDialogFragment(dialog);
        }
    }

    /**
     * Static, so it keeps no implicit reference to the activity; RequestCallback hands the
     * activity to each callback instead.
     */
    private static class DownloadFileHandler<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        DownloadFileHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A activity) {
            activity.dismissDialog();
            byte[] bytes = (byte[]) webServiceResult.data;
            // The saved file is opened with request code 123, which makes onActivityResult discard
            // the temp copy afterwards.
            File file = FileUtils.getInstance(activity).saveDownloadedFile(bytes, webServiceResult.mediaType);
            activity.displayFile(file, webServiceResult.mediaType, 123);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A activity) {
            activity.handleObjectFromUnsuccessfulRequest(webServiceResult);
        }
    }

    /**
     * Merges a loaded page into the screen. The "NextPage" row is removed from the list that
     * contained it and the new rows are appended, so a "NextPage" row in the new page becomes the
     * last row. The list is then rebound and item clicks re-enabled.
     */
    private static class NextPageHandler<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        NextPageHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A activity) {
            activity.dismissDialog();
            List<ListItem> nextPageItems = ((ScreenList) webServiceResult.data).listItems;
            // Searches the activity's own screen lists, not the adapter's clones, because
            // refreshListView clones them again.
            ScreenList listWithNextPage = ResourceQuery.getFirstListContainingListItem("NextPage",
                    activity.getScreen().lists);
            if (listWithNextPage != null) {
                List<ListItem> existingItems = listWithNextPage.listItems;
                // For example, 20 rows plus a "NextPage" row, followed by a page of 20 rows, gives
                // 40 rows.
                ResourceQuery.removeListItem("NextPage", existingItems);
                existingItems.addAll(nextPageItems);
            }
            // Runs even when no list with a "NextPage" row is found, so the loading row is
            // replaced by the rebuilt list.
            activity.refreshListView();
            ((ListView) activity.findViewById(R.id.listview_screen)).setOnItemClickListener(activity.getItemClickListener());
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A activity) {
            activity.handleObjectFromUnsuccessfulRequest(webServiceResult);
        }
    }

    /**
     * Callback for one file upload in the submitPendingReceipts loop. The submission, error
     * message and login result are carried across steps.
     */
    private static class ReceiptSubmitHandler<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        /**
         * The submission object is shared by all steps and records each result and linked resource
         * id.
         */
        private final ReceiptSubmission submission;
        private final String message;
        private final ConsumerLoginResult result;

        ReceiptSubmitHandler(A activity, ReceiptSubmission submission, String message, ConsumerLoginResult result) {
            super(activity);
            this.submission = submission;
            this.message = message;
            this.result = result;
        }

        /**
         * Stores the new linked resource id and continues with the next file.
         */
        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A activity) {
            submission.addLinkedResourceId(webServiceResult.loginResult.linkedResourceId);
            activity.handleLinkedResourceResult(submission, message, true, result);
        }

        /**
         * A failed upload is marked, the screen is rebound, and a non-cancelable error dialog is
         * shown. This path does not call submitPendingReceipts, so the sequence stops here.
         */
        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A activityRef) {
            submission.markResult(false);
            // Rebinding replaces the loading view with the screen before the dialog appears.
            activityRef.bindScreen(activityRef.getScreen(), true);

            final A activity = activityRef;
            new AlertDialog.Builder(activityRef).setTitle(R.string.all_titleerror)
                    .setMessage((null == message) ? activity.getString(R.string.all_genericerrormessage) : message)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onErrorOkClick(dialogInterface, i))
                    .setCancelable(false).create().show();
        }

        /**
         * Empty handler for the OK button; AlertDialog closes itself.
         */
        private static void onErrorOkClick(DialogInterface dialogInterface, int i) {

        }
    }

    /**
     * Direct receipt upload: on success the temp file is discarded, the server message is shown
     * and the screen reloaded to list the new receipt.
     */
    private static class ReceiptUploadHandler<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        ReceiptUploadHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A activity) {
            FileUtils.getInstance(activity).discardTempFile();
            activity.showToast((ConsumerLoginResult) webServiceResult.data);
            activity.reloadScreen();
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A activity) {
            activity.handleObjectFromUnsuccessfulRequest(webServiceResult);
        }
    }

    /**
     * Handles a form submission's reply. On success the next step depends on the submitted
     * screen's content: finish, open the following screen with the form carried forward, refresh
     * tokens, log out, or upload attachments. On failure the branch depends on the status.
     */
    private static class ScreenSubmitHandler<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        public ScreenSubmitHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A activity) {

            // The activity still shows the screen that was submitted, so its content and form are
            // read here.
            Screen screen = activity.getScreen();
            String content = screen.content;
            ConsumerLoginResult result = Objects.requireNonNull((ConsumerLoginResult) webServiceResult.data);
            boolean hasLinkUri = result.hasLinkUri();

            // The agreement screen just finishes with RESULT_OK.
            if ("MobileAgreementOptions".equals(content)) {
                activity.finishSuccessfully();
            } else if ("HsaDistributionOptions".equals(content)) {
                // The link URI is read here, before hasLinkUri is checked.
                Uri paymentUri =  Uri.parse(webServiceResult.loginResult.link.uri);
                // A link to "HsaDistributionDisclaimer" opens the disclaimer view type; any other
                // link opens a generic screen. Both carry this screen's form forward.
                if (hasLinkUri && "HsaDistributionDisclaimer".equals(result.link.content)) {
                    activity.startScreenWithForm(paymentUri,
                            webServiceResult.loginResult.link.screenTitle,
                            ScreenType.HsaDistributionDisclaimer,
                            screen.getScreenAsForm(),
                            BaseActivity.NavigationLevel.Other);
                }  else {
                    activity.startScreenWithForm(paymentUri,
                            webServiceResult.loginResult.link.screenTitle,
                            ScreenType.Generic,
                            screen.getScreenAsForm(),
                            BaseActivity.NavigationLevel.Other);
                }

            } else if ("HsaContributionOptions".equals(content)) {
                // The contribution flow always goes to the contribution disclaimer, carrying this
                // form forward.
                activity.startScreenWithForm(Uri.parse(webServiceResult.loginResult.link.uri),
                        webServiceResult.loginResult.link.screenTitle,
                        ScreenType.HsaContributionDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
            } else if ("DashboardExpensePayEobForm".equals(content)) {
                // The EOB form passes its fields on to the next (summary) screen.
                activity.startScreenWithForm(Uri.parse(webServiceResult.loginResult.link.uri),
                        webServiceResult.loginResult.link.screenTitle,
                        ScreenType.Generic,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
            }else if ("DashboardExpensePayEobSummary".equals(content) && hasLinkUri) {
                // This branch is taken only when a link exists; without one, the EOB summary falls
                // through to the checks further down.
                Uri linkUri =  Uri.parse(webServiceResult.loginResult.link.uri);
                if ("DashboardExpensePayEobDisclaimer".equals(result.link.content)) {
                    activity.startScreenWithForm(linkUri,
                            webServiceResult.loginResult.link.screenTitle,
                            ScreenType.HsaDistributionDisclaimer,
                            IntentFactory.getPreviousForm(activity),
                            BaseActivity.NavigationLevel.Other);
                } else {
                    activity.startScreenWithForm(linkUri,
                            webServiceResult.loginResult.link.screenTitle,
                            ScreenType.Generic,
                            IntentFactory.getPreviousForm(activity),
                            BaseActivity.NavigationLevel.Other);
                }

            } else if ("HsaDistributionAdvanceAccountAffirmation".equals(content)) {
                // Forwards the form that reached this affirmation screen rather than the
                // affirmation's own fields.
                activity.startScreenWithForm(Uri.parse(webServiceResult.loginResult.link.uri),
                        webServiceResult.loginResult.link.screenTitle,
                        ScreenType.HsaDistributionDisclaimer,
                        IntentFactory.getPreviousForm(activity),
                        BaseActivity.NavigationLevel.Other);
            } else if ("ElevatePermissionsOptions".equals(content)) {
                // The saved IdP token is exchanged for an access token. ElevatePermissionsHandler
                // stores it and finishes.
                TokenManager.getInstance().saveIdpToken(webServiceResult.loginResult.idpToken);
                ElevatePermissionsHandler<AccessTokenResult, A> requestAccessTokenHandler = new ElevatePermissionsHandler<>(activity);
                String uriString = BarcodeUtils.getLoginUri(activity).toString();
                CredentialsHelper.requestWithCredentials( activity, FragmentHelper.forActivity(activity),uriString, (credentials, errorMessage, isError) -> ScreenSubmitHandler.requestElevatePermissions(activity, uriString, requestAccessTokenHandler, credentials, errorMessage, isError));


            } else if ("RsaSecurityChallengeOptionsLogin".equals(content)) {
                // The challenge is marked done before the access token is requested.
                // LoginRetryHandler then finishes and starts home.
                LoginChallengePrefs.getInstance().markChallengeCompleted();
                TokenManager.getInstance().saveIdpToken(webServiceResult.loginResult.idpToken);
                LoginRetryHandler<AccessTokenResult, A> requestAccessTokenHandler = new LoginRetryHandler<>(activity);
                String uriString = BarcodeUtils.getLoginUri(activity).toString();
                CredentialsHelper.requestWithCredentials( activity, FragmentHelper.forActivity(activity), uriString, (credentials, errorMessage, isError) -> ScreenSubmitHandler.requestLoginRetry(activity, uriString, requestAccessTokenHandler, credentials, errorMessage, isError));

            } else if ("LoginInformationOptions".equals(content) || IntentFactory.needsTransactionMonitoringLogout(activity)) {

                // This branch also catches any screen for which IntentFactory reports that
                // transaction monitoring needs a logout, because it comes before the remaining
                // checks. Challenge and advanced option prefs are cleared before logging out.
                LoginChallengePrefs.getInstance().clearAll();
                AdvancedOptionsPrefs.getInstance(activity).clear();
                BaseActivity.showMessageAndLogout(activity, result.getMessage());
            }
            // User is still signed in for other screen contents.
            else if ("SecurityQuestionsOptions".equals(content)) {
                // Questions are marked done; a non-empty message is shown as a long toast before
                // finishing.
                LoginChallengePrefs.getInstance().markQuestionsCompleted();
                if( result.getMessage() != null && ! result.getMessage().isEmpty()) {
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
                }
                activity.finishSuccessfully();
            } else if( "IdpFingerprintTokenAgreementForm".equals(content) ) {
                // The fingerprint token from the result is used to log in again in a background
                // task.
                LoginFlow.LoginParams loginParams = new LoginFlow.LoginParams();
                loginParams.activity = activity;
                loginParams.token = result.idpFingerprintToken;
                new LoginFlow.LoginTask(loginParams, new LoginResultHandler(result, activity)).execute();

            } else if ("UploadIdvDocuments".equals(content)) {
                // With both an upload URI and a finalize URI, the documents are uploaded and then
                // finalized; otherwise the message is shown and the app goes home.
                String linkedResourceUriAsText = result.linkedResourceUriAsText;
                String finalizeUri = result.getFinalizeUri();

                if(linkedResourceUriAsText != null && (finalizeUri != null)){
                    submitReceiptsForScreen(activity, screen, result);
                } else {
                    showResultMessageAndGoHome(activity, result);
                }
            } else if ("RepaymentOptions".equals(content)) {
                // Repayment continues to its disclaimer with this form.
                activity.startScreenWithForm(Uri.parse(webServiceResult.loginResult.link.uri),
                        webServiceResult.loginResult.link.screenTitle,
                        ScreenType.RepaymentDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
            } else if ("InvestmentsAutoInvestSettings".equals(content)) {
                // A non-empty message is toasted, then the investments dashboard URI is read from
                // the loaded settings.
                if (! TextUtils.isEmpty(result.getMessage())) {
                    activity.showToastMessage(result.getMessage());
                }
                ScreenLoader.load(activity, screenLoader -> openUriScreenFromLoader(activity, screenLoader));
            } else if ("AddBankAccountInformationForm".equals(content)) {
                // Bank account details continue to the institution screen with this form.
                activity.startScreenWithForm(Uri.parse(webServiceResult.loginResult.link.uri),
                        webServiceResult.loginResult.link.screenTitle,
                        ScreenType.BankInstitutionInformation,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
            } else if ("UpdateBankAccountForm".equals(content) || "BankAccountRemovalConfirmation".equals(content)) {
                // Without a link, the bank accounts profile opens and the message is toasted; with
                // one, the institution screen opens with this form.
                ConsumerLoginResult loginResult = webServiceResult.loginResult;
                Link link = loginResult.link;
                if (link == null) {
                    ScreenLoader.load(activity, screenLoader -> showProfileAfterLink(activity, result, screenLoader));
                } else {
                    activity.startScreenWithForm(Uri.parse(link.uri),
                            loginResult.link.screenTitle,
                            ScreenType.BankInstitutionInformation,
                            screen.getScreenAsForm(),
                            BaseActivity.NavigationLevel.Other);
                }
            }else if ("AddBankInstitutionInformationForm".equals(content)) {
                // The previous screen's form is joined with this one, so the next screen gets the
                // answers from both steps.
                activity.startScreenWithForm(Uri.parse(webServiceResult.loginResult.link.uri),
                        webServiceResult.loginResult.link.screenTitle,
                        ScreenType.BankInstitutionInformation,
                        Form.concat(IntentFactory.getPreviousForm(activity), screen.getScreenAsForm()),
                        BaseActivity.NavigationLevel.Other);

            } else if ("AddUpdateBankAccountMicroDepositActivationNotice".equals(content)) {
                // After the micro-deposit notice, the bank accounts profile opens.
                ScreenLoader.load(activity, screenLoader -> showProfileAfterMicroDeposit(activity, result, screenLoader));

            } else if ("RsaSecurityChallengeOptionsTransactionMonitoring".equals(content)) {
                // The challenge succeeded, so attached slots are deleted and slot state cleared
                // before moving on.
                activity.deleteAndUnreserveManagedFileSlotsForScreen(screen);
                activity.clearFileSlotState();
                if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(content)) {
                    RateTheAppManager.getOrCreate(activity).recordSuccessfulAction();
                }
                if ( result.hasLinkUri() ) {
                    activity.startScreen(Uri.parse(result.link.uri),
                            result.link.screenTitle,
                            null,
                            BaseActivity.NavigationLevel.Other);
                } else {
                    // Without a link, the content of the screen that triggered the challenge
                    // decides the target: bank account flows return to the bank accounts profile,
                    // everything else goes home.
                    String previousScreenContent = IntentFactory.getPreviousContent(activity);
                    if ( "AddUpdateBankAccountMicroDepositActivationNotice".equals(previousScreenContent) ||
                         "UpdateBankAccountForm".equals(previousScreenContent) ||
                         "BankAccountRemovalConfirmation".equals(previousScreenContent) ) {

                        ScreenLoader.load(activity, screenLoader -> showProfileAfterNotice(activity, result, screenLoader));

                    } else {
                        showResultMessageAndGoHome(activity, result);
                    }
                }
            } else if ("NotificationPreferenceDetails".equals(content) || "ExternalNotificationPreferenceDetails".equals(content)) {
                activity.completeWithMessage(result.getMessage());
            } else if ( result.linkedResourceUriAsText == null) {
                // Screens without a server upload URI go through submitPendingReceipts with this
                // result, which handles the result once no slot files remain.
                submitReceiptsForScreen(activity, screen, result);
            } else {
                // With an upload URI on other screens, slot files are dropped and the user moves
                // to the link or home.
                activity.deleteAndUnreserveManagedFileSlotsForScreen(screen);
                activity.clearFileSlotState();
                if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(content)) {
                    RateTheAppManager.getOrCreate(activity).recordSuccessfulAction();
                }
                if ( result.hasLinkUri() ) {
                    activity.startScreen(Uri.parse(result.link.uri),
                            result.link.screenTitle,
                            null,
                            BaseActivity.NavigationLevel.Other);
                } else {
                    showResultMessageAndGoHome(activity, result);
                }
            }
        }

        /**
         * A credential error is reported as a generic failure; otherwise the access token is
         * fetched.
         */
        private static void requestElevatePermissions(ScreenActivity loginActivity, String uri, ElevatePermissionsHandler<?, ?> callback, Credentials credentials, String errorMessage, boolean isError) {
            if( isError ) {
                loginActivity.handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
            } else {
                WebServiceClient.get(uri, AccessTokenResult.class,true,callback, errorMessage, credentials);
            }
        }

        private static void requestLoginRetry(ScreenActivity loginActivity, String uri, LoginRetryHandler<?, ?> callback, Credentials credentials, String errorMessage, boolean isError) {
            if( isError ) {
                loginActivity.handleObjectFromUnsuccessfulRequest( new WebServiceResult<>().markError());
            } else {
                WebServiceClient.get(uri, AccessTokenResult.class,true,callback, errorMessage, credentials);
            }
        }

        /**
         * An empty message shows no toast; home is opened either way.
         */
        private void showResultMessageAndGoHome(A activity, ConsumerLoginResult result) {

            if (! TextUtils.isEmpty(result.getMessage())) {
                activity.showToastMessage(result.getMessage());
            }
            activity.goHome();
        }

        /**
         * Builds a submission from the screen's local attachment slots and starts the upload loop,
         * with the screen's upload error text.
         */
        private void submitReceiptsForScreen(A activity, Screen screen, ConsumerLoginResult consumerLoginResult) {
            List<FileSlotManager.FileSlot> fileSlots = ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen);
            ReceiptSubmission submission = ReceiptSubmission.fromFileSlots(fileSlots);
            activity.submitPendingReceipts(submission, activity.getPostLinkedResourceUnsuccessfulMessage(screen.content), consumerLoginResult);
        }

        /**
         * Stores the new access token and finishes with RESULT_OK.
         */
        private static class ElevatePermissionsHandler<T, A extends ScreenActivity>  extends RequestCallback<T, A> {



            ElevatePermissionsHandler(A activity) {
                super(activity);
            }

            @Override
            public void handleGetDataIsSuccessful(WebServiceResult<T> response, A activity) {
                // The cast assumes the GET was made for AccessTokenResult, as
                // requestElevatePermissions does.
                AccessTokenResult accessTokenResult = (AccessTokenResult)response.data;
                TokenManager.getInstance().saveAccessToken(activity, accessTokenResult.getToken());
                activity.finishSuccessfully();
            }

            @Override
            public void handleGetDataIsUnsuccessful(WebServiceResult<T> response, A activity) {
                activity.handleObjectFromUnsuccessfulRequest(response);
            }
        }

        /**
         * Stores the new access token, finishes this screen and starts the logged-in home screen.
         */
        private static class LoginRetryHandler<T, A extends ScreenActivity>  extends RequestCallback<T, A> {
            LoginRetryHandler(A activity) {
                super(activity);
            }
            @Override
            public void handleGetDataIsSuccessful(WebServiceResult<T> response, A activity) {
                AccessTokenResult accessTokenResult = (AccessTokenResult)response.data;
                TokenManager.getInstance().saveAccessToken(activity, accessTokenResult.getToken());
                // finish only schedules the close, so the activity can still start the home screen
                // on the next line.
                activity.finishSuccessfully();
                activity.startActivity(IntentFactory.createLoggingInHomeIntent(activity));
            }

            @Override
            public void handleGetDataIsUnsuccessful(WebServiceResult<T> response, A activity) {
                activity.handleObjectFromUnsuccessfulRequest(response);
            }
        }



        /**
         * Opens the investments dashboard named in the settings.
         */
        private static void openUriScreenFromLoader(ScreenActivity loginActivity, ScreenLoader screenLoader) {
            loginActivity.startUriScreen( screenLoader.getSettings().getInvestmentsDashboardUri() );
        }
        /**
         * The three helpers below open the bank accounts profile from settings and toast the
         * server message.
         */
        private static void showProfileAfterLink(ScreenActivity loginActivity, ConsumerLoginResult result, ScreenLoader screenLoader) {
            AppSettings appSettings = screenLoader.getSettings();
            loginActivity.startProfileScreen(Uri.parse(appSettings.bankAccountsUri), appSettings.bankAccountsTitle);
            loginActivity.showToast(result);
        }

        private static void showProfileAfterMicroDeposit(ScreenActivity loginActivity, ConsumerLoginResult result, ScreenLoader screenLoader) {
            AppSettings appSettings = screenLoader.getSettings();
            loginActivity.startProfileScreen(Uri.parse(appSettings.bankAccountsUri), appSettings.bankAccountsTitle);
            loginActivity.showToast(result);
        }

        private static void showProfileAfterNotice(ScreenActivity loginActivity, ConsumerLoginResult result, ScreenLoader screenLoader) {
            AppSettings appSettings = screenLoader.getSettings();
            loginActivity.startProfileScreen(Uri.parse(appSettings.bankAccountsUri), appSettings.bankAccountsTitle);
            loginActivity.showToast(result);
        }



        /**
         * Routes a failed submission by status. A transaction-monitoring challenge opens the
         * challenge screen with what must be resent. Validation failures mark the fields and
         * scroll to the first error. Several statuses show the server message, and anything else
         * shows the screen's own failure message.
         */
        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A activity) {
            Screen screen = activity.getScreen();
            ConsumerLoginResult result = webServiceResult.loginResult;
            // The challenge screen later resends this form to this URI; see submitFormWithReceipts
            // and fetchScreenFromCache.
            if ( "TransactionMonitoringChallenge".equals(result.getStatus()) ) {
                // The micro-deposit notice resends the form it received; every other screen
                // resends its own fields.
                Form postmonitoringForm = ( "AddUpdateBankAccountMicroDepositActivationNotice".equals(screen.content) ) ?
                        IntentFactory.getPreviousForm(activity) :
                        screen.getScreenAsForm();

                // On "BankAccountDetails" the removal link's URI is resent; elsewhere the first
                // submit action's URI is used. Either lookup throws if the item is missing.
                String transactionMonitoringUri = ( "BankAccountDetails".equals(screen.content) ) ?
                        Objects.requireNonNull(ResourceQuery.getFirstListItem("BankAccountDetailsRemoveBankAccountLink", screen)).uri :
                        Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).uri;

                // The boolean is true only for "LoginInformationOptions", and the current content
                // is passed so the challenge result can route back.
                activity.startScreenWithMonitoring(
                        Uri.parse(result.link.uri),
                        result.link.screenTitle,
                        ScreenType.Generic,
                        postmonitoringForm,
                        transactionMonitoringUri,
                        "LoginInformationOptions".equals(screen.content),
                        BaseActivity.NavigationLevel.Other,
                        screen.content);
            } else if ( "TransactionMonitoringLogOut".equals(result.getStatus()) ) {
                // Uses the application context, so the logout does not depend on this activity.
                BaseActivity.showMessageAndLogout(activity.getApplicationContext(), webServiceResult.loginResult.getMessage());
            } else if ( "FormValidationFailed".equals(result.getStatus()) ||
                        "BankAccountActivationFailedTryToInitiateActivationProcessAgain".equals(result.getStatus())) {
                // Server reasons are attached to the fields before rebinding, so the new list
                // shows them.
                ResourceHelper.setValidationFailureReasons(screen, result.reasons);
                activity.bindScreen(screen, false);
                activity.scrollToSelectedItem();
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                String inputValidationErrorMessage = screen.getInputValidationErrorMessage();
                // The screen's validation message wins; the server message is used only when it is
                // null or empty.
                String errorMessage = ( inputValidationErrorMessage == null || inputValidationErrorMessage.isEmpty() ) ? result.getMessage() : inputValidationErrorMessage;
                errorDialogFragment.setMessage(null, errorMessage, false, false);
                activity.showDialogFragment(errorDialogFragment);
            } else if (  "TwoFactorAuthAnswerStatusAnswerIncorrect".equals( result.getStatus()) ||
                         "TransactionMonitoringBlock".equals(result.getStatus()) ||
                         "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content) ||
                         "RsaSecurityChallengeOptionsLogin".equals(screen.content) ) {
                // Wrong answers, monitoring blocks and both challenge screens show the message and
                // stay on the same screen.
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setMessage(null, result.getMessage(), false, false);
                activity.showDialogFragment(errorDialogFragment);
                activity.bindScreen(screen, false);
            } else if (  "TwoFactorAuthLoginStatusAccountLockedOut".equals( result.getStatus()) ) {

                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                // Unlike the other status dialogs here, the third setMessage flag is true for a
                // locked-out account, and the screen is not rebound.
                errorDialogFragment.setMessage(null, result.getMessage(), true, false);
                activity.showDialogFragment(errorDialogFragment);
            } else if (  "InvalidToken".equals( result.getStatus()) ) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setMessage(null, result.getMessage(), false, false);
                activity.showDialogFragment(errorDialogFragment);
            } else if ( "AddUpdateBankAccountVerificationServiceUnavailable".equals( result.getStatus()) ||
                        "AddUpdateBankAccountActivationFailedAttemptsLimitNotReached".equals( result.getStatus()) ) {
                // These two statuses use the whole login result for the dialog, and the screen is
                // rebound.
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setLoginResult(result);
                activity.showDialogFragment(errorDialogFragment);
                activity.bindScreen(activity.getScreen(), false);
            } else {
                // Any other status shows the screen's failure message and rebinds the screen.
                activity.showSubmitFailureAndRebind();
            }
        }
    }

    /**
     * Binds a screen loaded by GET or POST and sends failures to the shared error routing.
     */
    private static class ScreenHandler<T, A extends ScreenActivity>  extends RequestCallback<T, A> {

        ScreenHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> webServiceResult, A activity) {
            // The cast assumes the request asked for Screen.class, as both fetch paths do.
            Screen loadedScreen = (Screen) webServiceResult.data;
            activity.bindScreen(loadedScreen, false);

            // The fingerprint prompt is offered once, on the accounts screen. The flag is cleared
            // before the dialog opens, so later loads do not show it again.
            if( "Accounts".equals(loadedScreen.content) && FingerprintPrefs.getInstance().showFingerprintPrompt ){
                FingerprintPrefs.getInstance().showFingerprintPrompt = false; //the flag to show the prompt is flipped.
                FingerprintAuthDialog fingerprintAuthDialog = new FingerprintAuthDialog();
                fingerprintAuthDialog.setListener(new FingerprintLoginListener(activity));
                activity.showDialogFragment(fingerprintAuthDialog);
            }
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> webServiceResult, A activity) {
            activity.handleObjectFromUnsuccessfulRequest(webServiceResult);
        }
    }








    /**
     * Listener used for submit actions. A tap validates the screen and then either uploads
     * attached receipts followed by the finalize post, or posts the form directly. A dialog
     * confirmation posts to the action URI with no body.
     */
    private class ValidateAndSubmitListener extends ActionSubmitListener {

        /**
         * With no exception the server message is toasted, an analytics event is recorded and home
         * opens; with an exception only its message is toasted.
         */
        private void handleSubmitResult(WebServiceResult response) {
            if (!response.hasException()) {
                showToast(response.loginResult);
                // The event name is recorded as is for this path.
                AnalyticsTracker.getInstance().trackEvent("Failure");
                Intent intent = IntentFactory.createHomeIntent(ScreenActivity.this);
                startActivity(intent);
            } else {
                showToastMessage(response.exception.getMessage());
            }
        }

        /**
         * Validation runs on every tap and marks every item to show its error.
         */
        @Override
        public void onClick(View view) {
            Screen screen = getScreen();
            // Sets each item's validation message using the format map.
            screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, getInputValidationResultToInputValidationErrorMessageFormatMap());
            // On error the list is redrawn first so scrollToSelectedItem can find the first error
            // row.
            if (screen.getHasInputValidationError()) {
                refreshListView();
                scrollToSelectedItem();
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setMessage(null, screen.getInputValidationErrorMessage(), false, false);
                showDialogFragment(errorDialogFragment);
            } else {
                // Attachments are collected from the screen's upload list; null or empty means a
                // plain form post.
                List<FileSlotManager.FileSlot> fileSlots = ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen);
                boolean isDocScreen = "UploadIdvDocuments".equals(screen.content);
                // Document screens post the form first and upload in ScreenSubmitHandler's
                // "UploadIdvDocuments" branch, so they skip local uploading here.
                if (fileSlots != null && !fileSlots.isEmpty() && !isDocScreen) {
                        ReceiptSubmission submission = ReceiptSubmission.fromFileSlots(fileSlots);
                        ConsumerLoginResult consumerLoginResult = new ConsumerLoginResult();
                        ListItem listItem =  ResourceQuery.getFirstListItem("DashboardExpenseForm".equals(screen.content)
                                ? "DashboardExpenseFormHasAttachedReceipt" : "ClaimOptionHasAttachedReceipt", screen);
                        // Receipts are uploaded to the screen's attached-receipt item's linked
                        // resource, and the action URI becomes the finalize step run after the
                        // last upload. A screen without that item makes this line throw.
                        consumerLoginResult.linkedResourceUriAsText = listItem.input.linkedResource.uri;
                        consumerLoginResult.setFinalizeUri(getAction().uri);
                        submitPendingReceipts(submission, getPostLinkedResourceUnsuccessfulMessage(screen.content), consumerLoginResult);
                } else {
                    // No attachments, so the form is posted with an empty linked-resource list.
                    submitFormWithReceipts(getAction().getUri(), new ArrayList<>());
                }
            }
        }

        /**
         * Dialog confirmation: the action URI is posted with no body.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final String uriString = getAction().uri;
            CredentialsHelper.requestWithCredentials( ScreenActivity.this, FragmentHelper.forActivity(ScreenActivity.this), uriString, (credentials, errorMessage, value) -> submitForm(uriString, credentials, errorMessage, value));
        }


        /**
         * value is the credential error flag; true reports a generic failure instead of posting.
         */
        private void submitForm(String uriString, Credentials credentials, String errorMessage, boolean value) {
            if (value) {
                handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
            } else {
                // The two false flags differ from the screen form post, and the raw result goes to
                // handleSubmitResult rather than a RequestCallback.
                WebServiceClient.post(uriString, null, ConsumerLoginResult.class, false, false, result ->{
                    ValidateAndSubmitListener listener = ValidateAndSubmitListener.this;
                    listener.handleSubmitResult(result);
                }, errorMessage, credentials);
            }
        }
    }



    /**
     * Opens an action's URI as a new screen: "SmartScanWhatIsAnEob" opens as HTML, every other
     * action as a generic screen.
     */
    private class NavigateClickListener extends ActionNavigationListener {

        @Override
        public void navigateToUri( Action action ) {
            final ScreenType screenType;
            // Both branches differ only in the screen type.
            if ("SmartScanWhatIsAnEob".equals(action.actionContent)) {
                screenType = ScreenType.Html;
                startScreen(action.getUri(), action.screenTitle, screenType, BaseActivity.NavigationLevel.Other);
            } else {
                screenType = ScreenType.Generic;
                startScreen(action.getUri(), action.screenTitle, screenType, BaseActivity.NavigationLevel.Other);
            }
        }

        @Override
        public void onClick(View view) {
            Action action = getAction();
            navigateToUri(action);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Action action = getAction();
            navigateToUri(action);
        }
    }



    /**
     * Dialog clicks only close the dialog. A view click opens the multiple-claims screen for
     * "SmartScanMultipleClaims" and otherwise goes home.
     */
    private class SmartScanDialogClickListener extends ActionOnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        public void onClick(View view) {
            Action action = getAction();
            // A null action also goes home.
            if (action != null && "SmartScanMultipleClaims".equals(action.actionContent)) {
                startUriWithTitle(action.getUri(), action.screenTitle);
            } else {
                ScreenActivity.this.goHome();
            }
        }
    }

}
