/*
 * Requests taxi info for a company key synchronously through TaxophoneApiClient and parses the
 * body with CrewGroupParser.parseDriver.
 */
package ru.zenrenix.taxophone.provider.about.data;

import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.json.CrewGroupParser;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.history.TimedRecord;

public class AboutLoader {
    public static TimedRecord fetchAbout(String tmKey) {
        return requestAbout(tmKey);
    }

    private static TimedRecord requestAbout(String key) {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getTaxiInfo(key);
        // Gives null when there is no response, a failed HTTP status, an empty body or a code
        // other than 0; a body without a code field throws instead.
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            if (responseBody == null) return null;
            int responseCode = responseBody.get("code")
                                           .getAsInt();
            if (responseCode == 0) {
                return new CrewGroupParser().parseDriver(responseBody);
            }
        }
        return null;
    }
}
