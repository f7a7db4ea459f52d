/*
 * Fetches a client's bonus details for a phone number through TaxophoneApiClient and maps the
 * response's "data" object onto BonusInfo. request returns null for a failed or empty response or
 * a nonzero "code". load also turns parse errors, wrong JSON types and missing keys into a logged
 * error and a null result, so these failures reach callers as null rather than as exceptions.
 */
package ru.zenrenix.taxophone.provider.bonus.fetch;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.bonus.model.BonusInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class BonusLoader {

    public static BonusInfo load(String phoneNumber) {
        BonusInfo result;
        try {
            result = request(phoneNumber);
        } catch (JsonParseException | IllegalStateException | NullPointerException ex) {
            AppLogger.getInstance().logError(ex);
            return null;
        }
        return result;
    }

    private static BonusInfo request(String phoneNumber) throws JsonParseException, IllegalStateException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getClientInfo(phoneNumber);
        if (response == null || !response.isSuccessful()) {
            return null;
        }

        JsonObject root = response.body();
        if (root == null) {
            return null;
        }
        // A missing "code" key makes get return null, so getAsInt throws NullPointerException,
        // which load catches and logs.
        if (root.get("code").getAsInt() != 0) {
            return null;
        }
        JsonObject data = root.get("data").getAsJsonObject();
        BonusInfo bonusInfo = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(data, BonusInfo.class);
        return bonusInfo;
    }
}
