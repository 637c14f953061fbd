package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of a screen list. content names the row (lookups and form keys use it); uri is where
 * it leads; input, when present, is the value the row edits. The click behaviour and focus
 * listener are attached on the client by ResourceHelper.setListsBehaviors.
 */
public class ListItem implements Serializable {
    public String content;
    public String uri;
    public String screenTitle;
    public String htmlContent;
    public List<Line> lines = new ArrayList<>();
    public ListItemInput input;
    public ListItemMessage listItemMessage;
    public List<UriContentType> uriContentTypes;
    /** What a tap does when the server names it; otherwise ResourceHelper derives it. */
    public ListItemOnClickBehaviorType onClickBehaviorType;
    public OnFocusChangeListenerType onFocusChangeListenerType;

    public transient IListItemOnClickBehavior onClickBehavior;
    public transient View.OnFocusChangeListener onFocusChangeListener;

    /** One media type the item's uri can deliver. */
    public static class UriContentType implements Serializable {
        public String mediaType;
    }

    public ListItem() {
    }

    /**
     * Copies the row and its lines. The input is shared on purpose: the copy is what the list
     * shows, and what the user enters there must reach the screen's form and validation.
     */
    ListItem(ListItem other) {
        content = other.content;
        uri = other.uri;
        screenTitle = other.screenTitle;
        htmlContent = other.htmlContent;
        input = other.input;
        listItemMessage = other.listItemMessage;
        uriContentTypes = other.uriContentTypes == null ? null : new ArrayList<>(other.uriContentTypes);
        onClickBehaviorType = other.onClickBehaviorType;
        onFocusChangeListenerType = other.onFocusChangeListenerType;
        onClickBehavior = other.onClickBehavior;
        onFocusChangeListener = other.onFocusChangeListener;
        if (other.lines != null) {
            for (Line line : other.lines) {
                lines.add(line == null ? null : new Line(line));
            }
        } else {
            lines = null;
        }
    }

    /** The local placeholder row shown when no claim needs a receipt. */
    public static ListItem createNoClaimsRequireReceiptsListItem(String text) {
        ListItem item = new ListItem();
        item.content = "NoClaimsRequiringReceipts";
        item.lines = new ArrayList<>(Collections.singletonList(new Line(text)));
        return item;
    }

    /** The uri parsed, or null when the item has none. */
    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }

    /** Runs the behaviour attached by setListsBehaviors; an item without one does nothing. */
    public void executeOnClickBehavior() {
        if (onClickBehavior != null) {
            onClickBehavior.execute(this);
        }
    }

    public DatePickerInput getListItemInputDatePicker() {
        return input == null ? null : input.datePicker;
    }
}
