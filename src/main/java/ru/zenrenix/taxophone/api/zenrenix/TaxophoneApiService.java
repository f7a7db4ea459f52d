/*
 * Declares the Retrofit endpoints of the Taxophone API, each returning an unexecuted Call of a raw
 * Gson JsonObject. The paths are relative, so they resolve against the base URL set in
 * TaxophoneApiClient. Per-user values travel in the X-Auth, X-Application-Id, X-TM-Key or
 * X-Group-Key headers, and everything else goes as query parameters or JSON bodies.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation at runtime from these annotations, so the parameter order
 * here decides which caller argument ends up in which header or query name.
 */
public interface TaxophoneApiService {
    @GET("get_server_time")
    Call<JsonObject> getServerTime();

    /**
     * Retrofit leaves a query parameter out of the URL when its argument is null, so a null phone
     * or name yields a start_auth request without it.
     */
    @GET("start_auth")
    Call<JsonObject> startAuth(@Query("name") String fullname, @Query("phone") String phone);

    @GET("finish_auth")
    Call<JsonObject> finishAuth(@Header("X-Application-Id") String applicationId, @Query("phone") String phone, @Query("code") String code);

    @GET("get_client_info")
    Call<JsonObject> getClientInfo(@Header("X-Auth") String auth);

    @GET("get_news_version")
    Call<JsonObject> getNewsVersion();

    @GET("get_news")
    Call<JsonObject> getNews();

    @GET("get_crews_coords")
    Call<JsonObject> getCrewsCoords(@Header("X-Auth") String auth);

    @GET("get_crew_groups")
    Call<JsonObject> getCrewGroups();

    /**
     * The int width and height are written as decimal text, so 320 becomes width=320.
     */
    @GET("get_car_photo")
    Call<JsonObject> getCarPhoto(@Header("X-Auth") String auth, @Query("crew_id") String crewId, @Query("width") int width, @Query("height") int height);

    @GET("get_my_orders")
    Call<JsonObject> getExistingOrders(@Header("X-Auth") String auth);

    @GET("get_options")
    Call<JsonObject> getCustomization();

    /**
     * The fullname parameter fills the name query, and verify_disabled is passed through as a
     * string, not a boolean.
     */
    @GET("fast_auth")
    Call<JsonObject> fastAuth(@Header("X-Application-Id") String applicationId, @Query("name") String fullname, @Query("phone") String phone, @Query("verify_disabled") String verifyDisabled);

    @GET("get_requirements")
    Call<JsonObject> getRequirements();

    @GET("get_taxi_info")
    Call<JsonObject> getTaxiInfo(@Header("X-TM-Key") String programKey);

    /**
     * Booleans are written as true or false text; maxCount is a String, so the caller decides its
     * exact form in max_addresses_count.
     */
    @GET("get_addresses_like")
    Call<JsonObject> reverseGeocodeWithTM(@Query("get_streets") boolean getStreets, @Query("get_points") boolean getPoints, @Query("get_houses") boolean getHouses, @Query("street") String street, @Query("house") String house, @Query("city") String city, @Query("search_in_tm") boolean searchInTM, @Query("search_in_google") boolean searchInGoogle, @Query("max_addresses_count") String maxCount);

    @POST("get_addresses_in_radius")
    Call<JsonObject> forwardGeocodeWithTM(@Body JsonObject request);

    @POST("create_order")
    Call<JsonObject> createOrder(@Header("X-Auth") String auth, @Body JsonObject request);

    @POST("set_crew")
    Call<JsonObject> setCrew(@Header("X-Auth") String auth, @Body JsonObject request);

    @GET("get_group")
    Call<JsonObject> getVtmGroup(@Header("X-Group-Key") String groupKey);

    @GET("check_referral_code")
    Call<JsonObject> checkReferralCode(@Header("X-Auth") String auth, @Header("X-Application-Id") String applicationId, @Query("referral_code") String referralCode);

    @POST("calc_order_cost")
    Call<JsonObject> calculateOrderCost(@Header("X-Auth") String auth, @Body JsonObject request);

    @POST("feed_back")
    Call<JsonObject> sendFeedback(@Header("X-Auth") String auth, @Body JsonObject request);

    @POST("get_optimal_crews")
    Call<JsonObject> getOptimalCrews(@Header("X-Auth") String auth, @Body JsonObject request);

    @GET("get_order_state")
    Call<JsonObject> getOrderState(@Header("X-Auth") String auth, @Query("order_id") String orderId);

    @GET("check_auth")
    Call<JsonObject> checkAuth(@Header("X-Auth") String auth, @Header("X-Application-Id") String applicationId, @Query("phone") String phone);

    @POST("cancel_order")
    Call<JsonObject> cancelOrder(@Header("X-Auth") String auth, @Body JsonObject request);

    @POST("set_order_payment_details")
    Call<JsonObject> setOrderPaymentDetails(@Header("X-Auth") String auth, @Body JsonObject request);

    /**
     * Unlike get_options, this POST path carries only the application id header.
     */
    @POST("options")
    Call<JsonObject> setOptions(@Header("X-Application-Id") String applicationId, @Body JsonObject request);
}
