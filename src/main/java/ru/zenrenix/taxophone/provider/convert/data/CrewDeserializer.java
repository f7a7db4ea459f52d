/*
 * Gson deserializer that builds a CrewInfo from {timestamp, data: {crew_props: [...]}}, the shape
 * CrewSerializer writes.
 */
package ru.zenrenix.taxophone.provider.convert.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;

public class CrewDeserializer implements JsonDeserializer<CrewInfo> {
    @Override
    public CrewInfo deserialize(JsonElement json,
                                Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException {
        return deserializeCrew(json, typeOfT, context);
    }

    public CrewInfo deserializeCrew(JsonElement element, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = element.getAsJsonObject();

        // timestamp, data and crew_props are all required; if any is missing or has the wrong JSON
        // type, the chained calls throw.
        Long timestamp = object.get("timestamp").getAsLong();

        JsonArray crewArray = object.get("data").getAsJsonObject()
                                    .get("crew_props").getAsJsonArray();

        final int MODIFIERS_EXCEPTION_MASK = Modifier.TRANSIENT | Modifier.STATIC |
                                             Modifier.FINAL;
        // The mask replaces Gson's default exclusions, so transient, static and final fields are
        // skipped; CrewMember's mapped fields have none of these modifiers, so id, name and
        // crew_groups are still read.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(MODIFIERS_EXCEPTION_MASK)
                .create();

        // The TypeToken subclass keeps the generic element type that erasure would drop, so the
        // elements become CrewMember objects and not generic maps.
        Type crewListType = new TypeToken<ArrayList<CrewMember>>() {}.getType();
        List<CrewMember> crewList = gson.fromJson(crewArray, crewListType);

        return new CrewInfo(timestamp, crewList);
    }
}
