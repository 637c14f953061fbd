package app.intents;

import android.content.Context;

import java.io.File;

/**
 * File helpers. getCache is the folder of the files a session leaves behind (captured and
 * downloaded files), which the login screen empties.
 */
public class FileUtils {

    public static Cache getCache(Context context) {
        return new Cache(new File(context.getCacheDir(), "session"));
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
