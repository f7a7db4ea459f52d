/*
 * Stores cache entries as JSON files in the app's files directory, one file per kind and key,
 * named like "get_options-<key>.json". Writes serialize with a shared Gson that has a custom
 * serializer per cached type. Reads load the file, or a bundled asset of the same name when no
 * file exists, and convert it through CrewGroupParser; results other than taxi info are marked
 * CACHE_UNCHECKED. I/O and parse failures are printed and swallowed: a failed write is lost, and
 * readJson returns null.
 */
package ru.zenrenix.taxophone.provider.cache.impl;


import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.json.CrewGroupParser;
import ru.zenrenix.taxophone.provider.about.data.AboutSerializer;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.convert.data.CrewSerializer;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.data.CrewGroupSerializer;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.info.store.InfoSerializer;

public class FileCache extends CacheBase {
    /**
     * Fields that are final, transient or static are left out of default serialization; the four
     * registered serializers handle the cached types.
     */
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .registerTypeAdapter(TimedRecord.class, new AboutSerializer())
            .registerTypeAdapter(CrewInfo.class, new CrewSerializer())
            .registerTypeAdapter(CrewGroups.class, new CrewGroupSerializer())
            .registerTypeAdapter(JsonRecord.class, new InfoSerializer())
            .create();

    /**
     * The parser is static and FileCache holds no instance state, so every new FileCache sees the
     * same files.
     */
    private static CrewGroupParser objectParser = new CrewGroupParser();

    /**
     * Opening the FileOutputStream creates or truncates the file, so each write replaces the
     * previous content.
     */
    private static void write(String name, String data) {
        try {
            File file = new File(TaxophoneApplication.getInstance().getFilesDir(), name);
            FileOutputStream stream = new FileOutputStream(file);
            if (!file.exists())
                file.createNewFile();
            final String string = data;
            stream.write(string.getBytes());
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With key "42" the file is named get_crew_groups-42.json.
     */
    private static void write(CrewGroups value, String key) {
        write("get_crew_groups-" + key + ".json", gson.toJson(value));
    }

    private static void write(JsonRecord value, String key) {
        write("get_options-" + key + ".json", gson.toJson(value));
    }

    private static void write(CrewInfo value, String key) {
        write("get_requirements-" + key + ".json", gson.toJson(value));
    }

    private static void write(TimedRecord value, String key) {
        write("get_taxi_info-" + key + ".json", gson.toJson(value));
    }

    private static CrewInfo readRequirements(String key) {
        JsonObject obj = readJson("get_requirements-" + key + ".json");
        CrewInfo rq = objectParser.parseServerConfig(obj);

        // A value read from disk is marked CACHE_UNCHECKED, and a null parse result is passed back
        // unchanged.
        if (rq != null)
            rq.setState(Validatable.ValidationState.CACHE_UNCHECKED);

        return rq;
    }

    private static CrewGroups readCrewGroups(String key) {
        JsonObject obj = readJson("get_crew_groups-" + key + ".json");
        CrewGroups data = objectParser.parseOrder(obj);

        if (data != null)
            data.setState(Validatable.ValidationState.CACHE_UNCHECKED);

        return data;
    }

    private static JsonRecord readOptions(String key) {
        JsonObject obj = readJson("get_options-" + key + ".json");
        JsonRecord data = objectParser.parseTariff(obj);

        if (data != null)
            data.setState(Validatable.ValidationState.CACHE_UNCHECKED);

        return data;
    }

    private static TimedRecord readTaxiInfo(String key) {
        JsonObject obj = readJson("get_taxi_info-" + key + ".json");

        // Unlike the other readers, this one sets no validation state on taxi info.
        return objectParser.parseDriver(obj);
    }

    // Reads the saved file if present, otherwise the bundled asset of the same name
    private static JsonObject readJson(String name) {
        try {
            InputStream stream;

            File file = new File(TaxophoneApplication.getInstance().getFilesDir(), name);
            if (file.exists()) {
                stream = new FileInputStream(file);
            } else {
                stream = TaxophoneApplication.getInstance().getAssets().open(name);
            }

            int size = stream.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            stream.read(buffer);
            stream.close();

            String json = new String(buffer, "UTF-8");

            // A file whose top-level JSON is not an object throws IllegalStateException, which is
            // caught below like I/O and syntax errors and gives null.
            return new JsonParser().parse(json).getAsJsonObject();

        } catch (IOException | IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The public methods map CacheLayer calls onto the static readers and writers and keep nothing
     * in memory.
     */
    @Override
    public CrewInfo getRequirements(String key) {
        return readRequirements(key);
    }

    @Override
    public void putCrewGroups(CrewGroups value, String key) {
        write(value, key);
    }

    @Override
    public void putOptions(JsonRecord value, String key) {
        write(value, key);
    }

    @Override
    public void putRequirements(CrewInfo value, String key) {
        write(value, key);
    }

    public void putTaxiInfo(TimedRecord value, String key) {
        write(value, key);
    }

    @Override
    public CrewGroups getCrewGroups(String key) {
        return readCrewGroups(key);
    }

    @Override
    public JsonRecord getOptions(String key) {
        return readOptions(key);
    }

    @Override
    public TimedRecord getTaxiInfo(String key) {
        return readTaxiInfo(key);
    }

}
