/*
 * Registers and unregisters the device with the push server through PushApiClient. Registration
 * builds a JSON body from the stored token, the device id, the app version and the sender id. Each
 * request completes before Observable.just wraps its result, so callers need the defer from
 * FcmRegistrationSource to keep it off the calling thread. An unsuccessful or null response
 * becomes a single null emission rather than an error.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.push.PushApiClient;
import ru.zenrenix.taxophone.provider.session.AuthManager;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushPreferences;

import rx.Observable;

class PushRegistrar {
 
    /**
     * The "app_key" value is the gcm_defaultSenderId string resource.
     */
    private JsonObject buildRegistrationBody(Context context, String registrationToken) {
        JsonObject postBody = new JsonObject();
        postBody.addProperty("platform", "android");
        postBody.addProperty("push_token", registrationToken);
        postBody.addProperty("device_id", AuthManager.getInstance().getDeviceId());
        postBody.addProperty("release", DataSyncManager.getInstance().getAppVersion());
        postBody.addProperty("app_key", context.getString(R.string.gcm_defaultSenderId));
        return postBody;
    }
 
    Observable<JsonObject> registerStoredToken() {
        Context context = TaxophoneApplication.getContext();
        String storedPushToken = PushPreferences.getPushToken();
        String storedDeviceId = AuthManager.getInstance().getDeviceId();
        // Skips the request when either the token saved by onNewToken or the device id is empty.
        // It emits null instead, so subscribers still get one item.
        return TextUtils.isEmpty(storedPushToken) || TextUtils.isEmpty(storedDeviceId) ? Observable.just(null) : postRegistration(context, storedPushToken);
    }
 
    /**
     * Sends the device id to unregisterDevice and emits the body on success, or
     * null otherwise.
     */
    Observable<JsonObject> unregisterDevice(String deviceId) {
        Response<JsonObject> response = PushApiClient.getInstance().unregisterDevice(deviceId);
        return Observable.just((response != null && response.isSuccessful()) ? response.body() : null);
    }
 
    private Observable<JsonObject> postRegistration(Context context, String registrationToken) {
        JsonObject registerRequest = buildRegistrationBody(context, registrationToken);
        Response<JsonObject> response = PushApiClient.getInstance().registerDevice(registerRequest);
        return Observable.just((response != null && response.isSuccessful()) ? response.body() : null);
    }
}
