/*
 * Tests that ReceiptSubmission hands out file slots in order and repeats the current slot until
 * its result is marked. It reports a 1-based position against the total and collects linked
 * resource ids. A false result sets isFailure, and a null slot list gives an empty submission that
 * has not failed.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.intents.FileSlotManager;

import java.util.Arrays;

import org.junit.Test;

public class ReceiptSubmissionTest {

    @Test
    public void slotsComeInOrderEachUntilItsResultIsMarkedAndOneFailureFailsTheChain() {
        FileSlotManager manager = FileSlotManager.create();
        FileSlotManager.FileSlot first = manager.nextAvailableSlot();
        FileSlotManager.FileSlot second = manager.nextAvailableSlot();
        ReceiptSubmission submission = ReceiptSubmission.fromFileSlots(Arrays.asList(first, second));

        assertSame(first, submission.getFirstFileSlot());
        // A repeated call does not advance; only markResult moves to the next slot.
        assertSame(first, submission.getFirstFileSlot());
        assertEquals(1, submission.getCurrentNumber());
        assertEquals(2, submission.getTotalCount());
        submission.addLinkedResourceId("id-1");
        submission.markResult(true);

        assertSame(second, submission.getFirstFileSlot());
        assertEquals(2, submission.getCurrentNumber());
        // Marking this slot false ends the chain, and the id list keeps only what was added
        // before.
        submission.markResult(false);

        assertNull(submission.getFirstFileSlot());
        assertTrue(submission.isFailure());
        assertEquals(Arrays.asList("id-1"), submission.getLinkedResourceUris());
    }

    @Test
    public void aScreenWithoutLocalFilesHasNothingToUpload() {
        // Null is accepted as "no local files".
        ReceiptSubmission submission = ReceiptSubmission.fromFileSlots(null);
        assertNull(submission.getFirstFileSlot());
        assertEquals(0, submission.getTotalCount());
        assertFalse(submission.isFailure());
    }
}
