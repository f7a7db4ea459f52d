/*
 * Fetches the payment agreement for the current app ID and selected program key and returns the
 * text found at meta.text. Every failure returns null, from a missing or unsuccessful response to
 * an unexpected body shape, and shape errors are also logged.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

public class PaymentMetaFetcher {

    public static String fetchMetaText() {
        String appId = DataSyncManager.getInstance().getAppId();
        String programKey = ServicesManager.getInstance().getSelectedProgramKey();
        // The call hands back the Response itself, so this method blocks its calling thread until
        // the request completes.
        Response<JsonObject> response = PaymentClient.getInstance().getAgreement(appId, programKey);
        // A null response or a non-2xx status returns null without logging anything.
        if(response == null || !response.isSuccessful()){
            return null;
        }
        JsonObject mainObject = response.body();
        if(mainObject == null){
            return null;
        }
        JsonObject metaObject;
        // A missing key makes get() return null, which throws NullPointerException here; that,
        // along with parse and type errors, is caught.
        try{
            metaObject = mainObject.get("meta").getAsJsonObject();
            return metaObject.get("text").getAsString();
        } catch (JsonParseException | IllegalStateException | NullPointerException e){
            AppLogger.getInstance().logError(e);
            return null;
        }
    }
}
