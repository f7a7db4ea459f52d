package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit interface of the push server (base URL http://push_address:push_port/api/v2/).
 */
public interface PushApiService {

    /**
     * Registers the device: {platform, push_token, device_id, release, app_key}.
     */
    @POST("devices")
    Call<JsonObject> registerDevice(@Body JsonObject body);

    /**
     * Removes the device registered under the given push token.
     */
    @DELETE("devices/{push_token}")
    Call<JsonObject> unregisterDevice(@Path("push_token") String pushToken);
}
