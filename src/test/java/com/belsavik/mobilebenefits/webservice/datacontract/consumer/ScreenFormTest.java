/*
 * Tests how Screen builds its form, clones its lists and validates required inputs, on screens
 * built in code rather than parsed. The item, screen and text helpers build a one-list Screen
 * whose items may carry an input and lines. Each test then reads getScreenAsForm as a UTF-8 string
 * or checks the validation state.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenFormTest {

    /**
     * Depends on a new ListItem starting with a lines list to add to; with no line names, the item
     * has no lines.
     */
    static ListItem item(String content, ListItemInput input, String... lineNames) {
        ListItem item = new ListItem();
        item.content = content;
        item.input = input;
        for (String name : lineNames) {
            item.lines.add(new Line(name));
        }
        return item;
    }

    /**
     * Wraps the items in one list, in order, inside mutable ArrayLists so tests can remove items
     * from clones.
     */
    static Screen screen(ListItem... items) {
        ScreenList list = new ScreenList();
        list.content = "Form";
        list.listItems = new ArrayList<>(Arrays.asList(items));
        Screen screen = new Screen();
        screen.lists = new ArrayList<>(Collections.singletonList(list));
        return screen;
    }

    /**
     * A null value gives an empty field, which the form leaves out and validation treats as
     * missing.
     */
    static ListItemInput text(String title, String value, boolean required) {
        ListItemInput input = new ListItemInput();
        input.title = title;
        input.isRequired = required;
        input.textField = new TextFieldInput();
        input.textField.setValue(value);
        return input;
    }

    private static String body(Form form) {
        return new String(form.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void screenPostsEachInputUnderItsContentUrlEncoded() {
        ListItemInput checkbox = new ListItemInput();
        checkbox.checkbox = new ListItemInput.CheckboxInput();
        checkbox.checkbox.isChecked = true;
        ListItemInput date = new ListItemInput();
        date.datePicker = new DatePickerInput();
        date.datePicker.defaultXmlDate = "2024-03-05T00:00:00";
        ListItemInput chooser = new ListItemInput();
        chooser.chooser = new ListItemInput.ChooserInput();
        chooser.chooser.valueSet = new ChooserInputValueSet();
        chooser.chooser.valueSet.selectedValue = "Dental";
        // The no-input item and the empty text item add nothing; the checkbox posts true, the date
        // keeps only its date part, and the chooser posts its selected value.
        Screen screen = screen(item("Note", text("Note", "a b&c=ü", false)), item("Label", null, "no input"),
                item("Empty", text("Empty", null, false)), item("Agree", checkbox), item("Date", date),
                item("Kind", chooser));

        // Space becomes '+', '&' becomes %26, '=' becomes %3D, and the non-ASCII letter is sent as
        // its UTF-8 bytes, percent-escaped.
        assertEquals("Note=a+b%26c%3D%C3%BC&Agree=true&Date=2024-03-05&Kind=Dental", body(screen.getScreenAsForm()));

        // a picked date replaces the server's; clearing both posts no date
        date.datePicker.setSimpleDate(SimpleDate.create(new GregorianCalendar(2025, 0, 9)));
        // GregorianCalendar months count from zero, so month 0 posts as 01.
        assertTrue(body(screen.getScreenAsForm()).contains("Date=2025-01-09"));
        date.datePicker.setSimpleDate(null);
        date.datePicker.defaultXmlDate = null;
        // With neither a picked nor a default date, the key is left out, not sent empty.
        assertFalse(body(screen.getScreenAsForm()).contains("Date"));
    }

    @Test
    public void concatKeepsOrderRepeatsKeysAndToleratesNull() {
        Form previous = new Form();
        previous.addKeyValuePair("Id", "1");
        Form own = new Form();
        own.addKeyValuePair("Id", "2");
        own.addKeyValuePair("Missing", null);

        // The previous form's pairs come first, repeated keys are kept, and a null value posts as
        // an empty value.
        assertEquals("Id=1&Id=2&Missing=", body(Form.concat(previous, own)));
        assertEquals("Id=2&Missing=", body(Form.concat(null, own)));
        // Two null forms give an empty body, not an error.
        assertEquals("", body(Form.concat(null, null)));
    }

    @Test
    public void clonedListsCanBeChangedWithoutTouchingTheScreenButShareInputs() {
        ListItemInput amount = text("Amount", "5", false);
        Screen screen = screen(item("Amount", amount, "Amount"), item("NextPage", null, "More"));

        List<ScreenList> clone = screen.getClonedLists();
        clone.get(0).listItems.remove(1);
        clone.get(0).listItems.get(0).lines.get(0).name = "Loading";
        clone.get(0).listItems.get(0).input.textField.setValue("7");

        List<ListItem> original = screen.lists.get(0).listItems;
        // Removing an item and renaming a line in the clone left the screen's own list alone, so
        // lists and lines are copied.
        assertEquals(2, original.size());
        assertEquals("Amount", original.get(0).lines.get(0).name);
        // what the user enters in the bound copy is what the screen posts
        assertSame(amount, clone.get(0).listItems.get(0).input);
        // The value set through the clone is what the screen posts; NextPage has no input and adds
        // nothing.
        assertEquals("Amount=7", body(screen.getScreenAsForm()));
        // A screen without lists gives null, not an empty list.
        assertNull(new Screen().getClonedLists());
    }

    @Test
    public void requiredEmptyInputsFailWithTheFormattedMessageUntilFilled() {
        // A value of a single space counts as empty, as the error below shows.
        ListItemInput name = text("Payee", " ", true);
        Screen screen = screen(item("Payee", name), item("Memo", text("Memo", null, false)));

        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true,
                Collections.singletonMap("NotSpecified", "%s is required"));
        assertTrue(screen.getHasInputValidationError());
        // The "%s" takes the input's title; Memo is not required, so it adds no error.
        assertEquals("Payee is required", screen.getInputValidationErrorMessage());

        name.textField.setValue("Dr. Smith");
        // Validation is only recomputed when this is called again; filling the field alone does
        // not clear the error.
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true,
                Collections.singletonMap("NotSpecified", "%s is required"));
        assertFalse(screen.getHasInputValidationError());
        // With no error left, the message goes back to null.
        assertNull(screen.getInputValidationErrorMessage());
    }
}
