package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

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

    private ResourceHelper() {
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

    public static boolean getShouldIndicateSuccessfulTransactionForRateTheApp(String content) {
        return RATE_THE_APP_TRANSACTIONS.contains(content);
    }

    /** The text parsed as a Uri, or null when it is null or empty. */
    public static Uri parseUri(String text) {
        return TextUtils.isEmpty(text) ? null : Uri.parse(text);
    }
}
