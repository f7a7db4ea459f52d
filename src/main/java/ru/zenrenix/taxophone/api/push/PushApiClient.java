/*
 * Wraps the push API in a lazily created singleton that builds a Retrofit service on first use.
 * The constructor reads the app id and selected program key once and bakes them into an
 * interceptor that adds them as headers to every request. The base URL and connect timeout come
 * from app resources. Both device calls run synchronously, log the response, and return null
 * instead of throwing when the request fails.
 */
package ru.zenrenix.taxophone.api.push;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.sync.DataSyncManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

public class PushApiClient {

    private static PushApiClient instance;
    private PushApiService service;

    private PushApiClient() {
        // These values are captured once, so every later request from this instance carries the
        // same headers even if the selected program key changes afterwards.
        final String appId = DataSyncManager.getInstance().getAppId();
        final String tmKey = ServicesManager.getInstance().getSelectedProgramKey();
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> {
                    final Request original = chain.request();
                    // header() replaces any existing value of the same name, and a null program
                    // key is sent as an empty string.
                    final Request request = original.newBuilder()
                            .header("X-Application-Id", appId)
                            .header("X-Tm-Key", tmKey != null ? tmKey : "")
                            .build();
                    return chain.proceed(request);
                });

        final Retrofit retrofit = new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getBaseUrl())
                .build();

        service = retrofit.create(PushApiService.class);
    }

    public static PushApiClient getInstance() {
        if (instance == null) {
            synchronized (PushApiClient.class) {
                if (instance == null) {
                    instance = new PushApiClient();
                }
            }
        }

        return instance;
    }

    /**
     * The resource value is taken as milliseconds, matching the TimeUnit passed to connectTimeout.
     */
    private int getConnectionTimeout() {
        final Context context = TaxophoneApplication.getContext();
        return context.getResources().getInteger(R.integer.check_connection_timeout);
    }

    private String getBaseUrl() {
        final Context context = TaxophoneApplication.getContext();
        return String.format("https://%1$s:%2$s/api/v2/", context.getString(R.string.push_address), context.getString(R.string.push_port));
    }

    public Response<JsonObject> registerDevice(JsonObject body) {
        final Call<JsonObject> call = service.registerDevice(body);

        try {
            // execute() blocks the calling thread, and an HTTP error status still returns a
            // Response, so callers must check both for null and for isSuccessful().
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "push_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> unregisterDevice(String taxoId) {
        final Call<JsonObject> call = service.unregisterDevice(taxoId);
        try {
            // Same contract as registerDevice: null only when the call throws.
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "push_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }
}
