/*
 * Declares the Retrofit GET endpoints used to search the 2GIS catalog; each returns the response
 * body as a raw Gson JsonObject, and each takes its full target address at call time, so the
 * Retrofit base URL does not set these paths.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface DoubleGisApiService {
    /**
     * Searches by free text: q holds the query and region_id limits it to one region.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithDoubleGisGeoSearch(
            @Url String Url,
            @Query("q") String query,
            @Query("region_id") String region_id,
            @Query("fields") String fields,
            @Query("page") String page,
            @Query("page_size") String page_size,
            @Query("format") String format,
            @Query("key") String key
    );

    /**
     * Searches around a coordinate: point and radius set the area, and type filters the kinds of
     * objects returned.
     */
    @GET
    Call<JsonObject> forwardGeocodeWithDoubleGisGeoSearch(
            @Url String Url,
            @Query("point") String point,
            @Query("radius") double radius,
            @Query("fields") String fields,
            @Query("type") String type,
            @Query("page") String page,
            @Query("page_size") String page_size,
            @Query("format") String format,
            @Query("key") String key
    );

    /**
     * Text search without fields or format parameters, sent to whatever address the caller puts in
     * Url.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithDoubleGisStationsSearch(
            @Url String Url,
            @Query("q") String query,
            @Query("region_id") String region_id,
            @Query("page") String page,
            @Query("page_size") String page_size,
            @Query("key") String key
    );

    /**
     * Same query shape as the stations search plus a fields list.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithDoubleGisCompanySearch(
            @Url String Url,
            @Query("q") String query,
            @Query("region_id") String region_id,
            @Query("fields") String fields,
            @Query("page") String page,
            @Query("page_size") String page_size,
            @Query("key") String key
    );
}
