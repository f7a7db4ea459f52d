/*
 * Gson deserializer that turns a JSON object shaped {timestamp, data} into a TimedRecord whose
 * item is an AboutContent; this is the same shape AboutSerializer writes.
 */
package ru.zenrenix.taxophone.provider.about.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.history.AboutContent;
import ru.zenrenix.taxophone.provider.history.TimedRecord;

public class AboutDeserializer implements JsonDeserializer<TimedRecord> {
    @Override
    public TimedRecord deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return deserializeAbout(json, typeOfT, context);
    }

    public TimedRecord deserializeAbout(JsonElement element, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = element.getAsJsonObject();

        // Both keys are required: JsonObject.get returns null for a missing key, and the chained
        // call then fails with an exception.
        Long timestamp = object.get("timestamp").getAsLong();
        JsonObject dataObject = object.get("data").getAsJsonObject();

        final int MODIFIERS_EXCEPTION_MASK = Modifier.TRANSIENT | Modifier.STATIC |
                                             Modifier.FINAL;
        // A separate Gson is built instead of using context. Its mask replaces Gson's default
        // exclusion of transient and static fields, so final fields of AboutContent are skipped as
        // well.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(MODIFIERS_EXCEPTION_MASK)
                .create();

        AboutContent aboutContent = gson.fromJson(dataObject, AboutContent.class);

        return new TimedRecord(timestamp, aboutContent);
    }
}
