/*
 * Wraps the 2GIS catalog service in a single shared client that runs geo searches synchronously on
 * the calling thread. Each call builds a Retrofit call, logs the request, executes it, logs the
 * response, and returns it. On any exception it logs the error and returns null.
 */
package ru.zenrenix.taxophone.api.double_gis;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.provider.log.AppLogger;

/**
 * Only forwardGeocode and reverseGeocode are exposed; both point at the same geo/search URL and
 * always ask for page "1" in JSON.
 */
public class DoubleGisClient {
    private static DoubleGisClient instance;
    private DoubleGisApiService service;

    /**
     * Builds the client and its service on the first call and returns the same object afterwards;
     * initService must run before any request because service starts null.
     */
    public static DoubleGisClient getInstance() {
        if (instance == null) {
            instance = new DoubleGisClient();
            instance.initService();
        }


        return instance;
    }

    private void initService() {
        // A connection that is not set up within 5 seconds fails. Read and write timeouts stay at
        // OkHttp defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://catalog.api.2gis.ru/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        service = retrofit.create(DoubleGisApiService.class);
    }

    public Response<JsonObject> forwardGeocode(
            String point,
            double radius,
            String fields,
            String type,
            String page_size,
            String API_KEY2GIS
    ) {

        // The full URL overrides the base URL through the @Url parameter; page is fixed at "1", so
        // only page_size controls how many results come back.
        Call<JsonObject> call = service.forwardGeocodeWithDoubleGisGeoSearch(
                "https://catalog.api.2gis.ru/2.0/geo/search",
                point,
                radius,
                fields,
                type,
                "1",
                page_size,
                "json",
                API_KEY2GIS
        );

        // call.request() builds the request without sending it, so the request is logged before
        // execution.
        AppLogger.getInstance().logRequest(call.request(), "double gis api");

        try {
            // execute() blocks until the reply arrives. An HTTP error status still returns a
            // Response, not null; null means the call threw.
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "double gis api");
            return result;
        } catch (Exception ex) {
            AppLogger.getInstance().logError(ex);
            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(
            String q,
            String region,
            String fields,
            String page_size,
            String API_KEY2GIS
    ) {

        // Same fixed page and format as forwardGeocode, but the search is by text q inside region.
        Call<JsonObject> call = service.reverseGeocodeWithDoubleGisGeoSearch(
                "https://catalog.api.2gis.ru/2.0/geo/search",
                q,
                region,
                fields,
                "1",
                page_size,
                "json",
                API_KEY2GIS
        );

        AppLogger.getInstance().logRequest(call.request(), "double gis api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "double gis api");
            return result;
        } catch (Exception ex) {
            AppLogger.getInstance().logError(ex);
            return null;
        }
    }
}
