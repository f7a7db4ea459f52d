/*
 * Asks the server whether a referral code is valid and delivers the answer as an Observable of
 * (code, success). verifyAsync defers the blocking request until subscription, so each
 * subscription makes its own call on the subscribing thread. A code the server confirms is also
 * stored in ReferralPrefs.
 */
package ru.zenrenix.taxophone.provider.profile.referral;

import android.support.v4.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.profile.referral.storage.ReferralPrefs;
import ru.zenrenix.taxophone.provider.session.AuthManager;

import rx.Observable;

public class ReferralRequest {
    
    /**
     * The error's message is the decimal code, for example "-1", or the server's non-zero result
     * code.
     */
    private Observable<Pair<String, Boolean>> errorObservable(int code) {
        return Observable.error(new IOException(String.valueOf(code)));
    }

    private Observable<Pair<String, Boolean>> parseResponse(JsonObject json, String code) {
        try {
            if (json == null) {
                return errorObservable(-1);
            }
            // The body is expected to look like {"code":0,"data":{"success":true}}. A value of the
            // wrong JSON type throws IllegalStateException, which becomes error -1.
            int resultCode = json.get("code").getAsInt();
            if (resultCode != 0) {
                return errorObservable(resultCode);
            }
            JsonObject data = json.get("data").getAsJsonObject();
            boolean isValid = data.get("success").getAsBoolean();
            // Only a confirmed code is stored; a false result is still emitted, not turned into an
            // error.
            if (isValid) {
                ReferralPrefs.setStoredCode(code);
            }
            return Observable.just(new Pair<>(code, isValid));
        } catch (IllegalStateException | JsonParseException e) {
            return errorObservable(-1);
        }
    }

    private Observable<Pair<String, Boolean>> requestVerification(String code) {
        // Sends the device id as the bearer token and the app id alongside the code. The call
        // returns the response directly, so it blocks the calling thread.
        String bearerToken = AuthManager.getInstance().getDeviceId();
        String lang = DataSyncManager.getInstance().getAppId();
        Response<JsonObject> response = TaxophoneApiClient
                .getInstance()
                .checkReferralCode(bearerToken, lang, code);
        // A missing or unsuccessful HTTP response becomes error -1, the same as an unreadable
        // body.
        if (response != null && response.isSuccessful()) {
            return parseResponse(response.body(), code);
        }
        return errorObservable(-1);
    }

    public Observable<Pair<String, Boolean>> verifyAsync(String code) {
        return Observable.defer(() -> requestVerification(code));
    }
}
