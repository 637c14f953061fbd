package app.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FileSlotManagerTest {

    @Test
    public void reservedSlotsAreDistinctAndAReleasedOneIsHandedOutAgain() {
        FileSlotManager manager = FileSlotManager.create();
        FileSlotManager.FileSlot first = manager.nextAvailableSlot();
        FileSlotManager.FileSlot second = manager.nextAvailableSlot();
        FileSlotManager.FileSlot third = manager.nextAvailableSlot();
        assertNotEquals(first, second);
        assertEquals(Arrays.asList(first, second, third), manager.getFileSlotsInUse());

        manager.unreserveSlot(second);
        assertEquals(Arrays.asList(first, third), manager.getFileSlotsInUse());
        FileSlotManager.FileSlot reused = manager.nextAvailableSlot();
        assertEquals(second, reused);
        assertEquals(second.getFileName(), reused.getFileName());

        manager.unreserve(null);
        assertEquals(3, manager.getFileSlotsInUse().size());
        manager.unreserve(Arrays.asList(first, reused, third));
        assertEquals(Collections.emptyList(), manager.getFileSlotsInUse());
    }
}
