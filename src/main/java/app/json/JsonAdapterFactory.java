package app.json;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The app's adapters on top of Moshi's own. The data contract holds only public fields of plain
 * types (strings, numbers, lists, maps and other contract classes), which Moshi's reflective
 * adapters read and write as they are, so every type is left to them.
 */
public class JsonAdapterFactory implements JsonAdapter.Factory {

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        return null;
    }
}
