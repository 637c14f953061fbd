package helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.intents.FileSlotManager.FileSlot;

/**
 * The state of a chain that uploads a form's local files one at a time: which slot is next, how
 * many are done, whether any upload failed and the ids the server gave the uploaded files (the
 * form that finalizes the chain sends them).
 */
public class ReceiptSubmission {

    private final List<FileSlot> fileSlots;
    private final List<String> linkedResourceIds = new ArrayList<>();
    private int doneCount;
    private boolean failure;

    private ReceiptSubmission(List<FileSlot> fileSlots) {
        this.fileSlots = fileSlots;
    }

    /** A chain over the given slots, in order; null is a chain with nothing to upload. */
    public static ReceiptSubmission fromFileSlots(List<FileSlot> fileSlots) {
        return new ReceiptSubmission(fileSlots == null ? Collections.<FileSlot>emptyList() : new ArrayList<>(fileSlots));
    }

    /** The first slot whose upload has no result yet, or null when every upload has one. */
    public FileSlot getFirstFileSlot() {
        return doneCount < fileSlots.size() ? fileSlots.get(doneCount) : null;
    }

    /** The 1-based number of the slot getFirstFileSlot returns ("1 of 3"). */
    public int getCurrentNumber() {
        return doneCount + 1;
    }

    public int getTotalCount() {
        return fileSlots.size();
    }

    /** Records the result of the current slot's upload and moves on to the next slot. */
    public void markResult(boolean succeeded) {
        if (!succeeded) {
            failure = true;
        }
        doneCount++;
    }

    /** True once any upload of the chain has failed. */
    public boolean isFailure() {
        return failure;
    }

    public void addLinkedResourceId(String linkedResourceId) {
        linkedResourceIds.add(linkedResourceId);
    }

    /** The ids of the uploaded files, in upload order. */
    public List<String> getLinkedResourceUris() {
        return linkedResourceIds;
    }
}
