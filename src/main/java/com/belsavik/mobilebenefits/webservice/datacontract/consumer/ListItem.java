package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;
import android.view.View;

import com.belsavik.mobilebenefits.onclicklistener.ActionOnClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.intents.FileSlotManager;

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
    /** Set on the row of a screen action (ResourceHelper.addActionsAsListItems): the list shows it as a button. */
    public transient ActionOnClickListener actionListener;
    /** The slot of a file attached on the device; set on the rows ResourceHelper adds for such files. */
    private FileSlotManager.FileSlot fileSlot;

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
        actionListener = other.actionListener;
        fileSlot = other.fileSlot;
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

    /** The slot of the device file this row shows, or null for a row the server sent. */
    public FileSlotManager.FileSlot getFileSlot() {
        return fileSlot;
    }

    public void setFileSlot(FileSlotManager.FileSlot fileSlot) {
        this.fileSlot = fileSlot;
    }

    public DatePickerInput getListItemInputDatePicker() {
        return input == null ? null : input.datePicker;
    }
}
