package cache;

import android.content.Context;
import android.util.Log;

import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Keeps the last startup bundle the service sent in the app's cache folder (file "startup_bundle"),
 * so it outlives the process.
 */
public class StartupCache {

    private static final String FILE_NAME = "startup_bundle";

    /** A failed write only loses the cached copy, so it is logged and not raised. */
    public static void save(Context context, StartupBundle bundle) {
        File file = new File(context.getCacheDir(), FILE_NAME);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(bundle);
        } catch (IOException e) {
            Log.w("StartupCache", "startup bundle not cached", e);
        }
    }
}
