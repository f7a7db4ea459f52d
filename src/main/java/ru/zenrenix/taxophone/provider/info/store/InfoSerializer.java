/*
 * Writes a JsonRecord as {"timestamp": owner id, "data": payload}, the same shape InfoDeserializer
 * reads back, so a stored record survives the round trip.
 */
package ru.zenrenix.taxophone.provider.info.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.info.record.JsonRecord;

public class InfoSerializer implements JsonSerializer<JsonRecord> {

  @Override
  public JsonElement serialize(JsonRecord src, Type typeOfSrc, JsonSerializationContext context) {
    JsonObject info = new JsonObject();
    info.addProperty("timestamp", src.getOwnerId());
    info.add("data", src.getJson());
    return info;
  }
}
