package app.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The camera writes the file the screen handed it and the screen reads it back as its temp file;
     * a new capture starts empty, and each SmartScan page keeps a file of its own.
     */
    @Test
    public void aCaptureMeetsItsScreenInTheOneTempFileWhilePagesGetTheirOwn() {
        FileUtils files = FileUtils.getInstance(context);
        File output = files.createTempFile();
        assertTrue(FileUtils.writeBytes(output, new byte[]{1, 2, 3}));
        assertEquals(3, FileUtils.getInstance(context).getTempFile().length());
        assertFalse(files.createTempFile().exists());

        File page1 = FileUtils.createTempFile(context, ".pdf");
        File page2 = FileUtils.createTempFile(context);
        assertNotEquals(page1, page2);
        assertTrue(page1.getName().endsWith(".pdf"));
    }

    /** Two screens' slots never share a file, and clearAll leaves none of the session's files. */
    @Test
    public void slotFilesArePerScreenAndClearAllRemovesThemAll() {
        FileUtils files = FileUtils.getInstance(context);
        FileSlotManager first = FileSlotManager.create();
        FileSlotManager second = FileSlotManager.create();
        FileSlotManager.FileSlot slot = first.nextAvailableSlot();
        File firstFile = files.getFileForSlot(slot, first);
        assertNotEquals(firstFile, files.getFileForSlot(second.nextAvailableSlot(), second));

        FileUtils.writeBytes(firstFile, new byte[]{1});
        FileUtils.writeBytes(files.createTempFile(), new byte[]{1});
        files.clearAll();
        assertFalse(firstFile.exists());
        assertFalse(files.getTempFile().exists());
    }
}
