package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A server-driven screen: title, header texts, lists of items and action buttons. content names
 * the screen (the app branches on it); its inputs make up the form it submits.
 */
public class Screen implements Serializable {
    public String title;
    public String content;
    public String heading;
    public String subheading;
    public String uri;
    public String analyticsScreenName;
    public List<ScreenList> lists;
    public List<Action> actions;
    private boolean displayBanner;
    private String submitFailureMessage;

    /**
     * A copy of the lists for binding: lists, items and lines are new objects, so rows can be
     * added, removed or rewritten without touching the screen; inputs are shared (see ListItem).
     * Null when the screen has no lists.
     */
    public List<ScreenList> getClonedLists() {
        if (lists == null) {
            return null;
        }
        List<ScreenList> clone = new ArrayList<>();
        for (ScreenList list : lists) {
            clone.add(list == null ? null : new ScreenList(list));
        }
        return clone;
    }

    public boolean getDisplayBanner() {
        return displayBanner;
    }

    public String getSubmitFailureMessage() {
        return submitFailureMessage;
    }

    /** Every input's value under its item's content, in screen order; inputs without a value are left out. */
    public Form getScreenAsForm() {
        Form form = new Form();
        for (ListItem item : getInputItems()) {
            String value = item.input.getFormValue();
            if (value != null) {
                form.addKeyValuePair(item.content, value);
            }
        }
        return form;
    }

    public byte[] getScreenAsFormByteArray() {
        return getScreenAsForm().toByteArray();
    }

    /**
     * Validates every input, and marks whether the rows show the result. The map gives the
     * message format per validation result (only "NotSpecified" is used).
     */
    public void setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(
            boolean show, Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap) {
        for (ListItem item : getInputItems()) {
            item.input.validate(show, inputValidationResultToInputValidationErrorMessageFormatMap);
        }
    }

    public boolean getHasInputValidationError() {
        return getInputValidationErrorMessage() != null;
    }

    /** The first input's validation message, or null when every input is valid. */
    public String getInputValidationErrorMessage() {
        for (ListItem item : getInputItems()) {
            String message = item.input.getValidationErrorMessage();
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** The items that carry an input, in screen order. */
    public List<ListItem> getInputItems() {
        List<ListItem> items = new ArrayList<>();
        if (lists != null) {
            for (ScreenList list : lists) {
                if (list != null && list.listItems != null) {
                    for (ListItem item : list.listItems) {
                        if (item != null && item.input != null) {
                            items.add(item);
                        }
                    }
                }
            }
        }
        return items;
    }
}
