package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.belsavik.mobilebenefits.onclicklistener.ActionNavigationListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionOnClickListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionSubmitListener;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.intents.FileSlotManager.FileSlot;
import utils.DocumentFileHelper;

/**
 * Prepares a screen's data for the app: tap behaviours, submit actions, validation reasons and
 * the rows the app adds or rewrites itself.
 */
public final class ResourceHelper {
    /** Screens whose successful post counts towards the rate-the-app prompt. */
    private static final List<String> RATE_THE_APP_TRANSACTIONS = Arrays.asList(
            "DashboardExpenseForm", "DashboardExpenseFormSmartScan", "DashboardExpenseFormBasedOnEobScanResult",
            "DashboardExpensePayEobForm", "ExpenseOptions", "RequestPayment", "FileClaimRequestPayment",
            "FileClaimRequestPaymentWithPayee", "FileClaimRequestPaymentByAccount",
            "FileClaimRequestPaymentByAccountWithPayee", "RsaSecurityChallengeOptionsTransactionMonitoring");

    /** Content of the rows addActionsAsListItems adds, so that a rebind replaces them. */
    private static final String ACTION_ROW_CONTENT = "ScreenAction";
    /** Receipts a claim takes; once they are all attached, ClaimOptions offers no further one. */
    static final int MAX_CLAIM_RECEIPTS = 5;

    private ResourceHelper() {
    }

    /**
     * Adds a row for each of the screen's actions at the end of its last list, each with a new
     * listener of its type (Submit, Navigate, else Dismiss) that holds the action. The rows of an
     * earlier call are replaced, so a screen bound again keeps one row per action.
     */
    public static void addActionsAsListItems(Screen screen, Supplier<ActionSubmitListener> submitListener,
                                             Supplier<ActionOnClickListener> dismissListener,
                                             Supplier<ActionNavigationListener> navigationListener) {
        if (screen.lists == null || screen.lists.isEmpty()) {
            return;
        }
        for (ScreenList list : screen.lists) {
            if (list != null && list.listItems != null) {
                list.listItems.removeIf(item -> item != null && ACTION_ROW_CONTENT.equals(item.content));
            }
        }
        ScreenList lastList = screen.lists.get(screen.lists.size() - 1);
        for (Action action : screen.actions == null ? Collections.<Action>emptyList() : screen.actions) {
            ActionOnClickListener listener = Action.TYPE_SUBMIT.equals(action.type) ? submitListener.get()
                    : "Navigate".equals(action.type) ? navigationListener.get() : dismissListener.get();
            listener.setAction(action);
            ListItem row = new ListItem();
            row.content = ACTION_ROW_CONTENT;
            row.lines.add(new Line(action.name));
            row.actionListener = listener;
            lastList.listItems.add(row);
        }
    }

    /**
     * Gives each item the behaviour of its type and the focus listener of its focus type, from the
     * host's maps. The type is the one the server sent, else the one the item's data implies.
     */
    public static void setListsBehaviors(List<ScreenList> lists,
                                         Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> behaviors,
                                         Map<OnFocusChangeListenerType, View.OnFocusChangeListener> focusListeners,
                                         String lh1AcceptHeader) {
        for (ScreenList list : lists == null ? Collections.<ScreenList>emptyList() : lists) {
            for (ListItem item : list == null || list.listItems == null ? Collections.<ListItem>emptyList() : list.listItems) {
                if (item == null) {
                    continue;
                }
                ListItemOnClickBehaviorType type = item.onClickBehaviorType != null ? item.onClickBehaviorType
                        : getOnClickBehaviorType(item, lh1AcceptHeader);
                item.onClickBehavior = type == null || behaviors == null ? null : behaviors.get(type);
                item.onFocusChangeListener = item.onFocusChangeListenerType == null || focusListeners == null ? null
                        : focusListeners.get(item.onFocusChangeListenerType);
            }
        }
    }

    /**
     * The behaviour an item's data implies: the next-page row, a date or chooser input, a mailto:
     * or tel: link, a message without a link, or a link to something other than a screen (a file
     * to download). Null for a plain link to another screen, which the list opens itself.
     */
    static ListItemOnClickBehaviorType getOnClickBehaviorType(ListItem item, String screenMediaType) {
        if ("NextPage".equals(item.content)) {
            return ListItemOnClickBehaviorType.NextPage;
        } else if (item.input != null && item.input.datePicker != null) {
            return ListItemOnClickBehaviorType.InputDatePicker;
        } else if (item.input != null && item.input.chooser != null) {
            return ListItemOnClickBehaviorType.InputChooser;
        } else if (item.uri == null) {
            return item.listItemMessage != null ? ListItemOnClickBehaviorType.ShowMessage : null;
        }
        String scheme = Uri.parse(item.uri).getScheme();
        if ("mailto".equalsIgnoreCase(scheme)) {
            return ListItemOnClickBehaviorType.MailTo;
        } else if ("tel".equalsIgnoreCase(scheme)) {
            return ListItemOnClickBehaviorType.Tel;
        } else if (item.uriContentTypes != null && !item.uriContentTypes.isEmpty()) {
            for (ListItem.UriContentType type : item.uriContentTypes) {
                if (type != null && type.mediaType != null && type.mediaType.equalsIgnoreCase(screenMediaType)) {
                    return null;
                }
            }
            return ListItemOnClickBehaviorType.DownloadFile;
        }
        return null;
    }

    /** The first action of type Submit, or null (also for a null screen). */
    public static Action getFirstSubmitAction(Screen screen) {
        if (screen != null && screen.actions != null) {
            for (Action action : screen.actions) {
                if (action != null && Action.TYPE_SUBMIT.equals(action.type)) {
                    return action;
                }
            }
        }
        return null;
    }

    /** A screen is a form when it has a submit action. */
    public static boolean getIsScreenSubmittableAsForm(Screen screen) {
        return getFirstSubmitAction(screen) != null;
    }

    /** Turns a next-page row into a row that only shows title while the page loads. */
    public static void convertToNextPageLoadingListItem(ListItem item, String title) {
        item.lines = new ArrayList<>(Collections.singletonList(new Line(title)));
        item.onClickBehaviorType = null;
        item.onClickBehavior = null;
    }

    /**
     * Shows the reasons the server refused a post on the inputs they name (keyed by item
     * content); Screen.getInputValidationErrorMessage then gives the first.
     */
    public static void setValidationFailureReasons(Screen screen, Map<String, String> reasons) {
        if (screen == null || reasons == null) {
            return;
        }
        for (ListItem item : screen.getInputItems()) {
            String reason = reasons.get(item.content);
            if (reason != null) {
                item.input.setValidationFailure(reason);
            }
        }
    }

    /** The slots of the files attached on the device, in screen order; empty for a null screen. */
    public static List<FileSlot> getUploadReceiptsListLocalReceiptFileSlots(Screen screen) {
        List<FileSlot> fileSlots = new ArrayList<>();
        for (ListItem item : getItems(screen == null ? null : screen.lists)) {
            if (item.getFileSlot() != null) {
                fileSlots.add(item.getFileSlot());
            }
        }
        return fileSlots;
    }

    /**
     * Adds the row of a photo taken into the slot. A name and type recorded for an earlier file of
     * the same slot no longer apply and are dropped, so the upload sends the photo's own.
     */
    public static void addLinkedResourceListItem(Screen screen, FileSlot fileSlot, Map<FileSlot, DocumentFileHelper.FileInfo> fileInfos) {
        fileInfos.remove(fileSlot);
        addLocalFileListItem(screen, fileSlot, fileSlot.getFileName(), "image/jpeg", null);
    }

    public static void addStorageAccessFrameworkListItem(Screen screen, FileSlot fileSlot, String fileName, String contentType) {
        addLocalFileListItem(screen, fileSlot, fileName, contentType, null);
    }

    /** Adds the row of a receipt copied from the organizer; the row keeps the organizer's uri. */
    public static void addReceiptOrganizerLinkedResourceListItem(Screen screen, FileSlot fileSlot, Uri receiptUri, String fileName, String contentType) {
        addLocalFileListItem(screen, fileSlot, fileName, contentType, receiptUri == null ? null : receiptUri.toString());
    }

    /**
     * Adds a row for a device file after the screen's file input row and the files already there;
     * tapping it offers to view or remove the file.
     */
    private static void addLocalFileListItem(Screen screen, FileSlot fileSlot, String fileName, String contentType, String uri) {
        ListItem row = new ListItem();
        row.setFileSlot(fileSlot);
        row.uri = uri;
        row.lines.add(new Line(fileName));
        ListItem.UriContentType type = new ListItem.UriContentType();
        type.mediaType = contentType;
        row.uriContentTypes = new ArrayList<>(Collections.singletonList(type));
        row.onClickBehaviorType = ListItemOnClickBehaviorType.ShowLocalImageFile;
        for (ScreenList list : screen.lists) {
            if (list == null || list.listItems == null) {
                continue;
            }
            for (int i = 0; i < list.listItems.size(); i++) {
                ListItem item = list.listItems.get(i);
                if (item != null && item.input != null && item.input.linkedResource != null) {
                    int position = i + 1;
                    while (position < list.listItems.size() && list.listItems.get(position) != null
                            && list.listItems.get(position).getFileSlot() != null) {
                        position++;
                    }
                    list.listItems.add(position, row);
                    return;
                }
            }
        }
        screen.lists.get(screen.lists.size() - 1).listItems.add(row);
    }

    /** Removes the screen's row of the same device file as listItem (a row of a cloned list). */
    public static void removeLinkedResourceListItem(Screen screen, ListItem listItem) {
        for (ScreenList list : screen.lists) {
            if (list != null && list.listItems != null) {
                list.listItems.removeIf(item -> item != null && item.getFileSlot() != null
                        && item.getFileSlot().equals(listItem.getFileSlot()));
            }
        }
    }

    /** Marks each file input of the lists with whether at least one device file is attached. */
    public static void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> lists) {
        boolean hasAttachedFile = false;
        for (ListItem item : getItems(lists)) {
            hasAttachedFile |= item.getFileSlot() != null;
        }
        for (ListItem item : getItems(lists)) {
            if (item.input != null && item.input.linkedResource != null) {
                item.input.linkedResource.hasAttachedFile = hasAttachedFile;
            }
        }
    }

    /** Drops the claim's add-receipt row from the lists once every receipt it takes is attached. */
    public static void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists, List<FileSlot> fileSlotsInUse) {
        if (fileSlotsInUse.size() >= MAX_CLAIM_RECEIPTS) {
            for (ScreenList list : lists) {
                if (list != null && list.listItems != null) {
                    list.listItems.removeIf(item -> item != null && "ClaimOptionHasAttachedReceipt".equals(item.content));
                }
            }
        }
    }

    private static List<ListItem> getItems(List<ScreenList> lists) {
        List<ListItem> items = new ArrayList<>();
        for (ScreenList list : lists == null ? Collections.<ScreenList>emptyList() : lists) {
            if (list != null && list.listItems != null) {
                for (ListItem item : list.listItems) {
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    public static boolean getShouldIndicateSuccessfulTransactionForRateTheApp(String content) {
        return RATE_THE_APP_TRANSACTIONS.contains(content);
    }

    /** The text parsed as a Uri, or null when it is null or empty. */
    public static Uri parseUri(String text) {
        return TextUtils.isEmpty(text) ? null : Uri.parse(text);
    }
}
