/*
 * Fetches crew requirements synchronously through TaxophoneApiClient and parses them with
 * CrewGroupParser.parseServerConfig.
 */
package ru.zenrenix.taxophone.provider.convert.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.json.CrewGroupParser;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;

public class CrewLoader {

    public static CrewInfo fetchCrew() throws JsonParseException, IllegalStateException {
        return requestCrew();
    }

    private static CrewInfo requestCrew() throws JsonParseException, IllegalStateException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getRequirements();
        // Gives null when there is no response, a failed HTTP status, an empty body or a code
        // other than 0; getAsInt can throw if code is missing or not a number.
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            if (responseBody == null) return null;
            int responseCode = responseBody.get("code").getAsInt();
            if (responseCode == 0) {
                return new CrewGroupParser().parseServerConfig(responseBody);
            }
        }
        return null;
    }
}
