/*
 * Requests crew groups synchronously through TaxophoneApiClient and hands the JSON root to
 * CrewGroupParser. It returns null instead when the HTTP response fails, the body is empty or
 * "code" is nonzero. fetchGroups only delegates to requestGroups.
 */
package ru.zenrenix.taxophone.provider.crew.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.json.CrewGroupParser;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;

public class CrewGroupFetcher {

    public static CrewGroups fetchGroups() throws JsonParseException, IllegalStateException {
        return requestGroups();
    }

    private static CrewGroups requestGroups() throws JsonParseException, IllegalStateException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getCrewGroups();
        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject root = response.body();
        if (root == null) {
            return null;
        }
        // A missing "code" key throws NullPointerException, which is not caught here and reaches
        // the caller.
        if (root.get("code").getAsInt() != 0) {
            return null;
        }
        CrewGroupParser crewGroupParser = new CrewGroupParser();
        CrewGroups groupsResult = crewGroupParser.parseOrder(root);

        return groupsResult;
    }
}
