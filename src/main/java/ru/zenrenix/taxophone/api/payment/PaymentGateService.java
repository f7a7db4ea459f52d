/*
 * Declares the payment gateway's HTTP endpoints for Retrofit, each returning a raw JsonObject
 * body. Paths are relative and are resolved against the base URL that PaymentClient sets. Card and
 * payment calls pass the caller's token in the X-Access-Token header, and the payment calls also
 * send an app type header.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Package-private, so only classes in this package, such as PaymentClient, can create or call it.
 */
interface PaymentGateService {
    /**
     * The only endpoints here without an X-Access-Token header are the two authorization calls.
     */
    @POST("authorization")
    Call<JsonObject> startAuthorizeCard(@Body JsonObject post);

    /**
     * The authorization_id segment is filled from authorizationGuid.
     */
    @POST("authorization/{authorization_id}/finish/code")
    Call<JsonObject> finishAuthorizeCard(@Path("authorization_id") String authorizationGuid, @Body JsonObject post);

    /**
     * Lists cards filtered by taxi_id and phone query parameters.
     */
    @GET("cards")
    Call<JsonObject> getCards(
            @Header("X-Access-Token") String accessToken,
            @Query("taxi_id") String taxiId,
            @Query("phone") String phone
    );

    @DELETE("cards/{card_id}")
    Call<JsonObject> deleteCard(@Header("X-Access-Token") String accessToken, @Path("card_id") String cardId);

    /**
     * The card id goes in the path, and the payment JSON is sent as the request body.
     */
    @POST("cards/{card_id}/payments/order")
    Call<JsonObject> payForOrder(
            @Path("card_id") String cardId,
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String appType,
            @Body JsonObject payment
    );

    /**
     * The paymentId path value picks the payment returned.
     */
    @GET("payments/order/{payment_id}")
    Call<JsonObject> getPayment(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String appType,
            @Path("payment_id") String paymentId);

    @POST("payments/order/{payment_id}/confirm")
    Call<JsonObject> confirmPayment(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String appType,
            @Path("payment_id") String paymentId,
            @Body JsonObject payment
    );

    @GET("payments/order")
    Call<JsonObject> getPaymentByOrder(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String appType,
            @Query("order_id") String orderId
    );

    /**
     * Shares its path prefix with payForOrder and adds a trailing /check segment.
     */
    @POST("cards/{card_id}/payments/order/check")
    Call<JsonObject> orderCreationVerification(
            @Path("card_id") String cardId,
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String appType,
            @Body JsonObject payment);

    /**
     * type and taxi_id are sent as query parameters.
     */
    @GET("settings/agreement")
    Call<JsonObject> getAgreement(
            @Header("X-Access-Token") String accessToken,
            @Query("type") String type,
            @Query("taxi_id") String taxiId
    );
}
