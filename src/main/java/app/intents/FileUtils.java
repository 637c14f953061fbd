package app.intents;

import android.content.Context;

import java.io.File;

/**
 * File helpers. getCache is the folder of the files a session leaves behind (captured and
 * downloaded files), which the login screen empties. An instance gives the files of a form's
 * file slots, kept in that folder.
 */
public class FileUtils {

    private final File folder;

    private FileUtils(File folder) {
        this.folder = folder;
    }

    public static FileUtils getInstance(Context context) {
        return new FileUtils(getSessionFolder(context));
    }

    public static Cache getCache(Context context) {
        return new Cache(getSessionFolder(context));
    }

    private static File getSessionFolder(Context context) {
        return new File(context.getCacheDir(), "session");
    }

    /** The slot's file, named after its manager too, so two screens' slots never share one. */
    public File getFileForSlot(FileSlotManager.FileSlot fileSlot, FileSlotManager fileSlotManager) {
        folder.mkdirs();
        return new File(folder, fileSlotManager.getId() + "-" + fileSlot.getFileName());
    }

    public void deleteFileForSlot(FileSlotManager fileSlotManager, FileSlotManager.FileSlot fileSlot) {
        getFileForSlot(fileSlot, fileSlotManager).delete();
    }

    /** The session's cache folder. */
    public static class Cache {

        private final File folder;

        Cache(File folder) {
            this.folder = folder;
        }

        /** Deletes every file in the folder. */
        public void clear() {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
