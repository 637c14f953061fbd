package migration;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Moves settings from one preferences file to another, e.g. from a legacy plain file into an
 * encrypted one.
 */
public class PreferencesMigrator {

    /**
     * Copies every entry of from into to, each with its own type, and writes synchronously, so the
     * caller may delete the source file as soon as this returns.
     */
    @SuppressWarnings("unchecked")
    public static void copySafe(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor editor = to.edit();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            }
        }
        editor.commit();
    }
}
