package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.Map;

/**
 * The value a list item edits: exactly one of the kinds below is set. The screen posts it under
 * the item's content (Screen.getScreenAsForm) and checks it before a submit.
 */
public class ListItemInput implements Serializable {
    /** The validation result of a required input left empty; key of the message format map. */
    static final String NOT_SPECIFIED = "NotSpecified";

    public String title;
    public boolean isRequired;
    public TextFieldInput textField;
    public CheckboxInput checkbox;
    public DatePickerInput datePicker;
    public ChooserInput chooser;
    public LinkedResourceInput linkedResource;

    private String validationErrorMessage;
    private boolean showValidationErrorMessage;

    /** A checkbox's state. */
    public static class CheckboxInput implements Serializable {
        public boolean isChecked;
    }

    /** A choice out of a server-sent value set. */
    public static class ChooserInput implements Serializable {
        public ChooserInputValueSet valueSet;
    }

    /** The text the row shows for the current value, or null when there is none. */
    public String getDisplayString() {
        if (datePicker != null) {
            SimpleDate date = datePicker.getSimpleDate();
            return date == null ? null : date.toDisplayString();
        }
        return getFormValue();
    }

    /** The value posted for this input, or null when it has none. */
    String getFormValue() {
        if (textField != null) {
            return textField.getValue();
        } else if (checkbox != null) {
            return String.valueOf(checkbox.isChecked);
        } else if (datePicker != null) {
            SimpleDate date = datePicker.getSimpleDate();
            return date == null ? null : date.toXmlDate();
        } else if (chooser != null && chooser.valueSet != null) {
            return chooser.valueSet.selectedValue;
        } else if (linkedResource != null) {
            return linkedResource.hasAttachedFile ? "true" : null;
        }
        return null;
    }

    /**
     * Checks the value: a required input without one fails as NotSpecified and gets the message
     * made from that format and the input title ("%s" stands for the title).
     */
    void validate(boolean show, Map<String, String> messageFormats) {
        String value = getFormValue();
        boolean missing = isRequired && (value == null || value.trim().isEmpty());
        String format = messageFormats == null ? null : messageFormats.get(NOT_SPECIFIED);
        validationErrorMessage = !missing ? null
                : format == null ? NOT_SPECIFIED : String.format(format, title == null ? "" : title);
        showValidationErrorMessage = show;
    }

    /** Takes a reason the server gave for refusing the posted value. */
    public void setValidationFailure(String message) {
        validationErrorMessage = message;
        showValidationErrorMessage = true;
    }

    String getValidationErrorMessage() {
        return validationErrorMessage;
    }
}
