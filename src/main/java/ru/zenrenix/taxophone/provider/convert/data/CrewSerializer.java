/*
 * Writes a CrewInfo as {timestamp, data: {crew_props: [...]}} for CrewDeserializer to read back,
 * serializing each member through the outer context.
 */
package ru.zenrenix.taxophone.provider.convert.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;

public class CrewSerializer implements JsonSerializer<CrewInfo> {
    @Override
    public JsonElement serialize(CrewInfo group, Type typeOfSrc, JsonSerializationContext context) {
        return serializeCrew(group, typeOfSrc, context);
    }

    public JsonElement serializeCrew(CrewInfo crewInfo, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject crewObject = new JsonObject();

        crewObject.addProperty("timestamp", crewInfo.getTimestamp());

        JsonArray crewArray = new JsonArray();
        // Members are serialized in list order, and an empty list gives crew_props as [].
        for (CrewMember crewMember : crewInfo.getCrewList()) {
            crewArray.add(context.serialize(crewMember));
        }

        // The array goes under data so that the data.crew_props path the deserializer follows
        // finds it.
        JsonObject dataObject = new JsonObject();
        dataObject.add("crew_props", crewArray);
        crewObject.add("data", dataObject);

        return crewObject;
    }
}
