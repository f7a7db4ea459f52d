/*
 * Writes a TimedRecord as {timestamp, data}, the shape AboutDeserializer reads back, and passes
 * the item to the context for serialization.
 */
package ru.zenrenix.taxophone.provider.about.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.history.TimedRecord;

public class AboutSerializer implements JsonSerializer<TimedRecord> {
    @Override
    public JsonElement serialize(TimedRecord aboutInfo, Type typeOfSrc, JsonSerializationContext context) {
        return serializeAbout(aboutInfo, typeOfSrc, context);
    }

    public JsonElement serializeAbout(TimedRecord aboutInfo, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject aboutObject = new JsonObject();

        aboutObject.addProperty("timestamp", aboutInfo.getTimestamp());
        // context.serialize applies the outer Gson's settings, not the modifier mask that the
        // deserializer's own Gson uses.
        aboutObject.add("data", context.serialize(aboutInfo.getItem()));

        return aboutObject;
    }
}
