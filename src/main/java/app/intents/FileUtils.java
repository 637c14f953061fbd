package app.intents;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.intents.FileSlotManager.FileSlot;

/**
 * The files a session keeps on the device, all in one cache folder that the login screen empties:
 * the one temp file that a capture, a pick or a download is written to (the camera, the camera
 * roll and the receipt organizer write it, the screen that started them reads it), the files of a
 * form's file slots, and the unique files SmartScan keeps its pages in.
 */
public class FileUtils {

    private static final String TEMP_FILE_NAME = "tempfile";

    private final File folder;

    private FileUtils(File folder) {
        this.folder = folder;
    }

    public static FileUtils getInstance(Context context) {
        return new FileUtils(new File(context.getApplicationContext().getCacheDir(), "session"));
    }

    /** The temp file, emptied, for a capture or pick to be written to. */
    public File createTempFile() {
        File file = getTempFile();
        file.delete();
        return file;
    }

    /** The temp file the last capture, pick or download was written to. */
    public File getTempFile() {
        folder.mkdirs();
        return new File(folder, TEMP_FILE_NAME);
    }

    public void discardTempFile() {
        getTempFile().delete();
    }

    /** Writes a downloaded document to the temp file; null when it can't be written. */
    public File saveDownloadedFile(byte[] bytes, String mediaType) {
        File file = getTempFile();
        return writeBytes(file, bytes) ? file : null;
    }

    public boolean delete(File file) {
        return file.delete();
    }

    /** The file behind a slot: one folder per slot manager, so two screens never share a file. */
    public File getFileForSlot(FileSlot fileSlot, FileSlotManager fileSlotManager) {
        File slotFolder = new File(folder, fileSlotManager.getId());
        slotFolder.mkdirs();
        return new File(slotFolder, fileSlot.getFileName());
    }

    public void deleteFileForSlot(FileSlotManager fileSlotManager, FileSlot fileSlot) {
        getFileForSlot(fileSlot, fileSlotManager).delete();
    }

    /** Deletes every file the session keeps: the temp file, the slot files and the SmartScan pages. */
    public void clearAll() {
        deleteContents(folder);
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    /** A new file of its own in the session's folder, e.g. for one SmartScan page. */
    public static File createTempFile(Context context) {
        return createTempFile(context, null);
    }

    /** As createTempFile(context), with the given suffix (".tmp" when null). */
    public static File createTempFile(Context context, String suffix) {
        FileUtils fileUtils = getInstance(context);
        fileUtils.folder.mkdirs();
        try {
            return File.createTempFile("page", suffix, fileUtils.folder);
        } catch (IOException e) {
            throw new IllegalStateException("No temp file in " + fileUtils.folder, e);
        }
    }

    /** Writes bytes to file, replacing it; false when that fails (a null array included). */
    public static boolean writeBytes(File file, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies from to to, replacing it; false when that fails. */
    public static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
