package app.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void twoScreensSlotFilesAreApartAndTheSessionCacheClearTakesThem() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        FileSlotManager first = FileSlotManager.create();
        FileSlotManager second = FileSlotManager.create();
        FileSlotManager.FileSlot firstSlot = first.nextAvailableSlot();
        FileSlotManager.FileSlot secondSlot = second.nextAvailableSlot();
        File firstFile = FileUtils.getInstance(context).getFileForSlot(firstSlot, first);
        File secondFile = FileUtils.getInstance(context).getFileForSlot(secondSlot, second);
        assertTrue(firstFile.createNewFile());
        assertTrue(secondFile.createNewFile());

        FileUtils.getInstance(context).deleteFileForSlot(second, secondSlot);
        assertTrue(firstFile.exists());
        assertFalse(secondFile.exists());

        FileUtils.getCache(context).clear();
        assertFalse(firstFile.exists());
    }
}
