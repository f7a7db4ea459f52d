/*
 * Asks the API for the server time and parses data.server_time with the pattern yyyyMMddHHmmss in
 * the device's default time zone. Returns null for a failed response, an empty body, a non-zero
 * code or a parse error; only the parse errors are logged.
 */
package ru.zenrenix.taxophone.provider.time.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class ServerTimeClient {

    public static Date fetchServerDate() {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getServerTime();
        if (response == null || !response.isSuccessful()) {
            return null;
        }
        try {
            JsonObject object = response.body();
            if (object == null)
                return null;

            // Only code 0 counts as success; any other code falls through to null without being
            // logged.
            if (object.get("code").getAsInt() == 0) {
                String date = object
                        .get("data").getAsJsonObject()
                        .get("server_time").getAsString();

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                return format.parse(date);
            }
        } catch (JsonParseException
                | IllegalStateException
                | NullPointerException
                | ParseException ex) {
            AppLogger.getInstance().logError(ex);
        }
        return null;
    }

}
