/*
 * Rebuilds a JsonRecord from the shape InfoSerializer writes: the "timestamp" number becomes the
 * owner id and the "data" object becomes the payload.
 */
package ru.zenrenix.taxophone.provider.info.store;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.info.record.JsonRecord;

public class InfoDeserializer implements JsonDeserializer<JsonRecord> {

  @Override
  public JsonRecord deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    throws JsonParseException {
    JsonObject info = json.getAsJsonObject();
    // Both keys are expected here; JsonObject.get returns null for a missing key.
    Long ownerId = info.get("timestamp").getAsLong();
    JsonObject data = info.getAsJsonObject("data");

    return new JsonRecord(ownerId, data);
  }
}
