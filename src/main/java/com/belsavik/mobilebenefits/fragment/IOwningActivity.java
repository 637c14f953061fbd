/*
 * Only method signatures are declared, so each behaviour lives in the implementing activity. A
 * fragment holding this type calls into its host for dialogs, loading views, validation messages,
 * row behaviours and file handling. It gets back plain values: strings, maps, files, Uris, intents
 * and a LoadingIndicator. Nothing here fixes an order of calls or holds state of its own.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.webservice.LoadingIndicator;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.intents.FileSlotManager.FileSlot;

/**
 * The activity a ScreenBaseFragment lives in (ScreenActivity): the fragment shows the screen's
 * lists, the activity keeps the rest of the screen's work, which the two share: the row behaviours,
 * validation messages, file slots and their camera, camera roll and organizer intents, dialogs, the
 * loading view and the outcome of a post.
 */
public interface IOwningActivity {

    void bindFragmentScreen(Screen screen);

    void finishSuccessfully();

    void complete(String message, Screen screen);

    String getPostLinkedResourceUnsuccessfulMessage(String content);

    /**
     * The wildcard type lets a failed result be handed over whatever its payload type.
     */
    void handleObjectFromUnsuccessfulRequest(WebServiceResult<?> webServiceResult);

    void handlePostFragmentFormUnsuccessful(Screen screen);

    void showPostFormUnsuccessfulDialog(Screen screen);

    void showDialogFragment(DialogFragment dialog);

    void showInfoDialogFragment(String message);

    void showInfoDialogFragmentAllowingStateLoss(String message, boolean hideDialogWhenTapped);

    void showInputChooserDialog(ListItem item, BaseAdapter adapter);

    void showInputDatePickerDialog(ListItem item, boolean dropFocus);

    void showReceiptActionsDialog(ListItem listItem);

    void showToast(ConsumerLoginResult result);

    /**
     * Takes the view type plus any number of message values and returns a LoadingIndicator to the
     * caller; hideLoadingView takes no argument, so it names no particular indicator.
     */
    LoadingIndicator displayLoadingView(LoadingViewType loadingViewType, Object... messageData);

    void hideLoadingView();

    void setDisplaySubmittingReceiptLoadingView(boolean displaySubmittingReceiptLoadingView);

    void displayErrorDialogFileOpenFailed();

    void displayErrorDialogMaxFileSizeExceedFailed();

    void displayFile(File file, String mediaType, int requestCode);

    /**
     * The three maps are handed over whole, keyed by a string, by ListItemOnClickBehaviorType and
     * by OnFocusChangeListenerType, so the caller does its own lookup and gets null for a key with
     * no entry.
     */
    Map<String, String> getInputValidationResultToInputValidationErrorMessageFormatMap();

    Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap();

    Map<OnFocusChangeListenerType, View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap();

    void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> lists);

    void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists);

    void removeListItemFromScreenAndClearFileSlot(ListItem listItem);

    void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen);

    /**
     * A FileSlot passes both ways: getCurrentFileSlot hands one out, while unreserveFileSlot and
     * getFileForFileSlot take one back.
     */
    FileSlot getCurrentFileSlot();

    void clearCurrentFileSlot();

    void unreserveFileSlot(FileSlot fileSlot);

    File getFileForFileSlot(FileSlot fileSlot);

    File getFileForNextAvailableFileSlot();

    File getCapturedImage();

    Uri getAndClearPostReceiptUri();

    /**
     * The camera and camera-roll intents each come in a file-slot form and a temp-file form; the
     * receipt organizer pair also takes a camera-roll shortcut Uri.
     */
    Intent getCameraIntentUsingFileSlot();

    Intent getCameraIntentUsingTempFile();

    Intent getNativeCameraIntentUsingTempFile();

    Intent getCameraRollIntentUsingFileSlot();

    Intent getCameraRollIntentUsingTempFile();

    Intent getReceiptOrganizerIntentUsingFileSlot(Uri cameraRollShortcutUri);

    Intent getReceiptOrganizerIntentUsingTempFile(Uri cameraRollShortcutUri);
}
