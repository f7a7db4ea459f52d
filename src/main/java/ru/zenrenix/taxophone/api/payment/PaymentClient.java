/*
 * Provides one shared client for the payment gateway, whose base address comes from the
 * paymentServer string resource. The constructor builds an OkHttp client with a resource-defined
 * timeout and a PaymentGateInterceptor, then creates the Retrofit service from it. Each public
 * method builds one gateway call, logs the request, executes it synchronously, logs the response,
 * and returns it. If an IOException or RuntimeException is thrown, the method logs it and returns
 * null. Callers must therefore treat null as a failed call and check the Response status for
 * server-side errors.
 */
package ru.zenrenix.taxophone.api.payment;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.payment.gate.PaymentGateInterceptor;
import ru.zenrenix.taxophone.provider.log.AppLogger;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class PaymentClient {
    private static PaymentClient instance;
    private PaymentGateService paymentGateService;

    /**
     * Reads resources through TaxophoneApplication.getInstance(), so the application object must
     * exist before the first getInstance call.
     */
    private PaymentClient() {
        OkHttpClient httpClient = createHttpClient();

        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(TaxophoneApplication.getInstance().getResources().getString(R.string.paymentServer));

        // Every request made through this service goes through the OkHttp client built above,
        // including its interceptor and timeouts.
        paymentGateService = builder.build().create(PaymentGateService.class);
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the client exists. The
     * inner test, done under the class lock, stops two threads that both saw null from building
     * two clients.
     */
    public static PaymentClient getInstance() {
        if (instance == null) {
            synchronized (PaymentClient.class) {
                if (instance == null) {
                    instance = new PaymentClient();
                }
            }
        }

        return instance;
    }

    /**
     * A single timeout value bounds connect, write and read alike. With a resource value of 10000,
     * each phase may take up to 10 seconds.
     */
    private OkHttpClient createHttpClient() {
        int connectionTimeout = getConnectionTimeout();
        // Added as an application interceptor, so it runs once for each call made through this
        // client.
        PaymentGateInterceptor paymentGateInterceptor = new PaymentGateInterceptor();

        return new OkHttpClient.Builder()
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(paymentGateInterceptor)
                .build();
    }

    private int getConnectionTimeout() {
        return TaxophoneApplication.getInstance()
                .getResources()
                .getInteger(R.integer.check_connection_timeout);
    }

    /**
     * Sends the post body to the authorization endpoint and returns the response, or null if the
     * call threw.
     */
    public Response<JsonObject> startAuthorizeCard(JsonObject post) {
        Call<JsonObject> call = paymentGateService.startAuthorizeCard(post);
        // Logged before execute(), so the request appears in the log even when execution throws.
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * authorizationGuid fills the authorization_id path segment. It is presumably the id returned
     * by a previous startAuthorizeCard, but the code does not enforce that order.
     */
    public Response<JsonObject> finishAuthorizeCard(String authorizationGuid, JsonObject post) {
        Call<JsonObject> call = paymentGateService.finishAuthorizeCard(authorizationGuid, post);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Sends a DELETE for the given card, with the token in the X-Access-Token header.
     */
    public Response<JsonObject> deleteCard(String accessToken, String cardId) {
        Call<JsonObject> call = paymentGateService.deleteCard(accessToken, cardId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Sends the X-App-Type header as the fixed value "TaxoPhone"; getPayment, confirmPayment,
     * getPaymentByOrder and orderCreationVerification send the same value.
     */
    public Response<JsonObject> payForOrder(String cardId, String accessToken, JsonObject payment) {
        Call<JsonObject> call = paymentGateService.payForOrder(
                cardId,
                accessToken,
                "TaxoPhone",
                payment);

        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * taxiId and phone go out as query parameters; a null value leaves that parameter out of the
     * URL.
     */
    public Response<JsonObject> getCards(String accessToken, String taxiId, String phone) {
        Call<JsonObject> call = paymentGateService.getCards(accessToken, taxiId, phone);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Looks up a single payment by its id, which is placed in the URL path.
     */
    public Response<JsonObject> getPayment(String accessToken, String paymentId){
        Call<JsonObject> call = paymentGateService.getPayment(accessToken, "TaxoPhone", paymentId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * POSTs the payment body to the confirm path of the given paymentId.
     */
    public Response<JsonObject> confirmPayment(String accessToken, String paymentId, JsonObject payment){
        Call<JsonObject> call = paymentGateService.confirmPayment(accessToken, "TaxoPhone", paymentId, payment);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Finds the payment linked to an order through the order_id query parameter, rather than
     * through a path id as getPayment does.
     */
    public Response<JsonObject> getPaymentByOrder(String accessToken, String orderId){
        Call<JsonObject> call = paymentGateService.getPaymentByOrder(accessToken, "TaxoPhone", orderId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Same arguments and headers as payForOrder, but sent to the check path under the card's order
     * payments.
     */
    public Response<JsonObject> orderCreationVerification(
            String cardId,
            String accessToken,
            JsonObject payment) {

        Call<JsonObject> call = paymentGateService.orderCreationVerification(
                cardId,
                accessToken,
                "TaxoPhone",
                payment);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> getAgreement(String accessToken, String taxiId) {
        // The type query parameter is always "client"; only taxiId changes between calls.
        Call<JsonObject> call = paymentGateService.getAgreement(accessToken, "client", taxiId);
        AppLogger.getInstance().logRequest(call.request(), "payment api");

        try {
            Response<JsonObject> result = call.execute();
            AppLogger.getInstance().logResponse(result, "payment api");
            return result;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }
}
