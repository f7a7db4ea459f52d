/*
 * Writes CrewGroups as {"timestamp": n, "data": {"crew_groups": [...]}}, the shape
 * CrewGroupDeserializer reads back. Each group goes through the context, so the calling Gson's
 * settings and adapters apply to it. Only the timestamp and the groups are written; the state
 * inherited from Validatable is not.
 */
package ru.zenrenix.taxophone.provider.crew.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;

public class CrewGroupSerializer implements JsonSerializer<CrewGroups> {

    public JsonElement serializeGroups(CrewGroups src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject rootJson = new JsonObject();
        rootJson.addProperty("timestamp", src.getTimestamp());

        JsonArray crewGroupsJson = new JsonArray();
        // The list must be non-null. An empty list is written as an empty array.
        for (CrewGroup crewGroup : src.getCrewGroups()) {
            JsonElement crewGroupJson = context.serialize(crewGroup);
            crewGroupsJson.add(crewGroupJson);
        }

        JsonObject dataJson = new JsonObject();
        dataJson.add("crew_groups", crewGroupsJson);
        rootJson.add("data", dataJson);

        return rootJson;
    }

    @Override
    public JsonElement serialize(CrewGroups src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeGroups(src, typeOfSrc, context);
    }
}
