/*
 * Rebuilds CrewGroups from JSON shaped as {"timestamp": n, "data": {"crew_groups": [...]}}, which
 * is the shape CrewGroupSerializer writes. The group array is read with a separate Gson instance
 * instead of the context. As a result, adapters registered on the calling Gson do not apply to
 * CrewGroup, and fields declared final, transient or static are skipped.
 */
package ru.zenrenix.taxophone.provider.crew.data;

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

import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;

public class CrewGroupDeserializer implements JsonDeserializer<CrewGroups> {

    public CrewGroups parseGroups(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject root = json.getAsJsonObject();

        // A missing key here or below causes NullPointerException from a call on null. A wrong
        // JSON type throws from the getAs call.
        Long timestamp = root.get("timestamp").getAsLong();
        JsonObject data = root.get("data").getAsJsonObject();
        JsonArray crewGroupsArray = data.get("crew_groups").getAsJsonArray();

        List<CrewGroup> crewGroups = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(crewGroupsArray, new TypeToken<ArrayList<CrewGroup>>(){}.getType());

        return new CrewGroups(timestamp, crewGroups);
    }

    @Override
    public CrewGroups deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseGroups(json, typeOfT, context);
    }
}
