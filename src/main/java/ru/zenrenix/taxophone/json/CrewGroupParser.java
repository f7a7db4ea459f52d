/*
 * Turns already-parsed JsonObject trees into model objects through one shared Gson instance. Each
 * public method picks the target type, and the deserializer registered for that type does the
 * mapping.
 */
package ru.zenrenix.taxophone.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.provider.convert.data.CrewDeserializer;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.data.CrewGroupDeserializer;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.about.data.AboutDeserializer;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.info.store.InfoDeserializer;

/**
 * Разбор JSON-объектов в модели через Gson
 */
public class CrewGroupParser {
    /**
     * Each registerTypeAdapter call ties one model class to its deserializer. The modifier list
     * replaces Gson's default exclusion, so reflective mapping skips final fields as well as
     * transient and static ones.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(CrewInfo.class, new CrewDeserializer())
            .registerTypeAdapter(CrewGroups.class, new CrewGroupDeserializer())
            .registerTypeAdapter(TimedRecord.class, new AboutDeserializer())
            .registerTypeAdapter(JsonRecord.class, new InfoDeserializer())
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    /**
     * Any JsonParseException thrown by Gson or the registered deserializer reaches the caller,
     * because nothing is caught here.
     */
    public CrewInfo parseServerConfig(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, CrewInfo.class);
    }

    public CrewGroups parseOrder(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, CrewGroups.class);
    }

    public TimedRecord parseDriver(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, TimedRecord.class);
    }

    /**
     * Returns a JsonRecord built by the InfoDeserializer registered above.
     */
    public JsonRecord parseTariff(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, JsonRecord.class);
    }

}
