/*
 * Reads a JSON array of saved address-history entries, builds an AddressHistoryItem from each
 * object, and saves it, wrapped in HistoryAddress, through the AddressCache singleton. Input that
 * is not a parsable array results in no import. An entry whose constructor throws is logged and
 * skipped while the rest continue.
 */
package ru.zenrenix.taxophone.provider.preferences.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.zenrenix.taxophone.provider.addresses.AddressCache;
import ru.zenrenix.taxophone.provider.addresses.model.HistoryAddress;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.preferences.history.model.AddressHistoryItem;

public class AddressHistoryParser {

    /**
     * Returns null when the key is absent; a present value is converted with getAsString.
     */
    public static String getStringField(String key, JsonObject item){
        if (item.has(key)){
            return item.get(key).getAsString();
        }
        return null;
    }

    public static void importHistory(String history){
        JsonArray items = parseJsonArray(history);
        if (items != null) {
            for (int i = 0; i < items.size(); i++){
                JsonObject itemObj = items.get(i).getAsJsonObject();
                AddressHistoryItem parsedItem = null;
                try {
                    parsedItem = new AddressHistoryItem(itemObj);
                } catch (Exception e) {
                    AppLogger.getInstance().logError(e);
                }
                if (parsedItem != null){
                    HistoryAddress result = new HistoryAddress(parsedItem);
                    AddressCache.getInstance().saveAddress(result);
                }
            }
        }
    }

    /**
     * Malformed JSON, or a top-level value that is not an array and so fails the cast, is caught
     * and yields null.
     */
    private static JsonArray parseJsonArray (String jsonString){
        JsonParser parser = new JsonParser();

        try {
            return (JsonArray) parser.parse(jsonString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
