/*
 * Tests how ResourceHelper builds and edits rows in a Screen's lists. Action rows are added to the
 * last list, each with a listener chosen by action type, and a second bind replaces them rather
 * than adding more. Device-file rows are inserted after the linked-resource input and can be
 * removed through rows of a cloned copy. The attachment option is removed once the claim holds as
 * many receipts as it takes. Each test builds a screen with the small factories, runs the helper,
 * then checks both screen.lists and the lists returned by getClonedLists.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.belsavik.mobilebenefits.onclicklistener.ActionNavigationListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionOnClickListener;
import com.belsavik.mobilebenefits.onclicklistener.ActionSubmitListener;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.LinkedResourceInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.intents.FileSlotManager;
import utils.DocumentFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so the Android View and DialogInterface types that the listener
 * subclasses use can load on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceHelperRowsTest {

    /**
     * Does nothing when clicked; only its class matters, so an instanceof check shows the helper
     * used the Submit factory for a Submit action.
     */
    private static class Submit extends ActionSubmitListener {
        @Override public void onClick(View view) { }
        @Override public void onClick(DialogInterface dialog, int which) { }
    }

    /**
     * Stands for the Dismiss factory's product; its class is the only thing asserted.
     */
    private static class Dismiss extends ActionOnClickListener {
        @Override public void onClick(View view) { }
        @Override public void onClick(DialogInterface dialog, int which) { }
    }

    /**
     * Stands for the Navigate factory's product; navigateToUri is a no-op because no navigation
     * happens in these tests.
     */
    private static class Navigate extends ActionNavigationListener {
        @Override public void navigateToUri(Action action) { }
        @Override public void onClick(View view) { }
        @Override public void onClick(DialogInterface dialog, int which) { }
    }

    private static Action action(String name, String type) {
        Action action = new Action();
        action.name = name;
        action.type = type;
        return action;
    }

    private static ListItem item(String content) {
        ListItem item = new ListItem();
        item.content = content;
        return item;
    }

    /**
     * Copies the items into an ArrayList because the helper inserts and removes rows, and the
     * fixed-size list from Arrays.asList would throw on add or remove.
     */
    private static ScreenList list(ListItem... items) {
        ScreenList list = new ScreenList();
        list.listItems = new ArrayList<>(Arrays.asList(items));
        return list;
    }

    @Test
    public void eachActionRowGetsItsOwnListenerHoldingItsActionAndABindAgainReplacesTheRows() {
        Screen screen = new Screen();
        screen.lists = new ArrayList<>(Arrays.asList(list(item("First")), list(item("Last"))));
        Action submit = action("Send", "Submit");
        Action dismiss = action("Close", "Dismiss");
        Action navigate = action("More", "Navigate");
        screen.actions = Arrays.asList(submit, dismiss, navigate);

        // Binds twice: the second call must replace the three action rows, so the last list ends
        // with 1 + 3 = 4 rows, not 7.
        ResourceHelper.addActionsAsListItems(screen, Submit::new, Dismiss::new, Navigate::new);
        ResourceHelper.addActionsAsListItems(screen, Submit::new, Dismiss::new, Navigate::new);

        // Shows the first list is left alone and only the last list takes action rows.
        assertEquals(1, screen.lists.get(0).listItems.size());
        List<ListItem> rows = screen.lists.get(1).listItems;
        assertEquals(4, rows.size());
        assertTrue(rows.get(1).actionListener instanceof Submit);
        assertTrue(rows.get(2).actionListener instanceof Dismiss);
        assertTrue(rows.get(3).actionListener instanceof Navigate);
        // getAction returns the very Action instance given in screen.actions.
        assertSame(submit, rows.get(1).actionListener.getAction());
        assertSame(dismiss, rows.get(2).actionListener.getAction());
        assertSame(navigate, rows.get(3).actionListener.getAction());
        // The Navigate row's first line carries the action's name.
        assertEquals("More", rows.get(3).lines.get(0).name);
        // Shows that a cloned list shares the live row's listener instance.
        assertSame(rows.get(1).actionListener, screen.getClonedLists().get(1).listItems.get(1).actionListener);
    }

    @Test
    public void deviceFileRowsFollowTheFileInputAndMakeItsValueUntilRemovedThroughTheirCopy() {
        // Its linkedResource input marks this row as the file input that new file rows follow.
        ListItem attach = item("ClaimOptionHasAttachedReceipt");
        attach.input = new ListItemInput();
        attach.input.linkedResource = new LinkedResourceInput();
        Screen screen = new Screen();
        screen.lists = new ArrayList<>(Collections.singletonList(list(item("Amount"), attach, item("Notes"))));
        FileSlotManager manager = FileSlotManager.create();
        FileSlotManager.FileSlot photo = manager.nextAvailableSlot();
        FileSlotManager.FileSlot document = manager.nextAvailableSlot();
        Map<FileSlotManager.FileSlot, DocumentFileHelper.FileInfo> fileInfos = new HashMap<>();
        // Only the photo slot has a stored FileInfo; the document slot is described by the
        // arguments passed at the later call.
        fileInfos.put(photo, new DocumentFileHelper.FileInfo("old.pdf", "application/pdf"));

        // Consumes the photo slot's FileInfo entry. The row is still typed image/jpeg even though
        // that entry named a PDF.
        ResourceHelper.addLinkedResourceListItem(screen, photo, fileInfos);
        // Rows end up as Amount(0), attach(1), photo(2), document(3), Notes(4), so both file rows
        // sit directly after the input and before Notes.
        ResourceHelper.addStorageAccessFrameworkListItem(screen, document, "scan.pdf", "application/pdf");

        assertFalse(fileInfos.containsKey(photo));
        List<ListItem> rows = screen.lists.get(0).listItems;
        assertEquals("image/jpeg", rows.get(2).uriContentTypes.get(0).mediaType);
        assertEquals("scan.pdf", rows.get(3).lines.get(0).name);
        assertEquals("Notes", rows.get(4).content);
        // Returns the file rows' slots in row order.
        assertEquals(Arrays.asList(photo, document), ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen));

        List<ScreenList> shown = screen.getClonedLists();
        // Marks the receipt option on the clone, yet the screen's own form output reflects it, as
        // the next line shows.
        ResourceHelper.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(shown);
        assertEquals("ClaimOptionHasAttachedReceipt=true", new String(screen.getScreenAsFormByteArray(), StandardCharsets.UTF_8));

        // Removes rows by passing the clone's rows; the matching rows in screen.lists go away,
        // leaving the original 3.
        ResourceHelper.removeLinkedResourceListItem(screen, shown.get(0).listItems.get(2));
        ResourceHelper.removeLinkedResourceListItem(screen, shown.get(0).listItems.get(3));
        assertEquals(Collections.emptyList(), ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen));
        ResourceHelper.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(screen.getClonedLists());
        // With no receipts left, the form serialises to zero bytes rather than a false value.
        assertEquals(0, screen.getScreenAsFormByteArray().length);
        assertEquals(3, screen.lists.get(0).listItems.size());
    }

    @Test
    public void theClaimOffersNoFurtherReceiptOnceAllItTakesAreAttached() {
        FileSlotManager manager = FileSlotManager.create();
        List<ScreenList> shown = Collections.singletonList(list(item("ClaimOptionHasAttachedReceipt")));
        // Takes MAX_CLAIM_RECEIPTS - 1 slots, one short of the limit, so the option row must stay.
        for (int i = 1; i < ResourceHelper.MAX_CLAIM_RECEIPTS; i++) {
            manager.nextAvailableSlot();
        }
        ResourceHelper.removeClaimOptionHasAttachedReceiptListItemIfNecessary(shown, manager.getFileSlotsInUse());
        assertEquals(1, shown.get(0).listItems.size());

        // The slot that reaches MAX_CLAIM_RECEIPTS makes the helper drop the option row.
        manager.nextAvailableSlot();
        ResourceHelper.removeClaimOptionHasAttachedReceiptListItemIfNecessary(shown, manager.getFileSlotsInUse());
        assertTrue(shown.get(0).listItems.isEmpty());
    }
}
