/*
 * Wraps the adapter Gson would use for every requested type. Reading first parses the whole value
 * as a JSON tree, replaces an object with its "data" member when it has one, and then converts
 * that tree with the wrapped adapter. Writing passes straight through, so nothing is wrapped on
 * the way out.
 */
package nz.co.cyvirix.plate.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The server wraps each answer as {"data": ...}; this reads the payload inside.
 */
public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    private static final String KEY_DATA = "data";

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would pick
        // without it, and the factory never calls itself recursively.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // nullSafe makes a JSON null read as null, and a null value write as JSON null, without
        // ever reaching read or write.
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                // Only an object that has a data key is unwrapped. Arrays, primitives and objects
                // without the key, such as {"claims":3}, reach the delegate unchanged.
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    if (object.has(KEY_DATA)) {
                        element = object.get(KEY_DATA);
                    }
                }
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
