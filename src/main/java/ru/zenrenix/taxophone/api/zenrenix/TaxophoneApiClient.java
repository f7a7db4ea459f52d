/*
 * Holds one lazily created client for the Taxophone server API and exposes a blocking method for
 * every endpoint of TaxophoneApiService. initApi builds an OkHttp client that trusts a bundled CA
 * certificate, applies the platform hostname check and passes each request through three
 * interceptors. Retrofit then binds the service to a base URL supplied by the
 * ProxyUrlSelectionInterceptor. Every request method follows the same pattern: create the Call,
 * execute it on the current thread, log the response under taxophone_api and return it, or log the
 * error and return null.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import android.annotation.SuppressLint;
import android.content.Context;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.LoggingInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.ApiHeadersInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.ProxyUrlSelectionInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.ssl.CustomCaTrustManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class TaxophoneApiClient {

    private static TaxophoneApiClient instance;

    /**
     * The same ProxyUrlSelectionInterceptor instance is both added to the interceptor chain and
     * asked for the base URL in initApi.
     */
    private ProxyUrlSelectionInterceptor cookieJar = new ProxyUrlSelectionInterceptor();
    private ApiHeadersInterceptor interceptor = new ApiHeadersInterceptor();
    private LoggingInterceptor apiCache = new LoggingInterceptor("taxophone_api");

    /**
     * Stays null if initApi fails; the request methods create their Call outside the try block, so
     * they then throw NullPointerException instead of returning null.
     */
    private TaxophoneApiService api;

    /**
     * Creates a socket factory whose context uses no client key managers (null), the given trust
     * managers and a fresh SecureRandom.
     */
    private SSLSocketFactory createSocketFactory(TrustManager[] trustManagers) throws Exception {
        final SSLContext context = SSLContext.getInstance("SSL");
        final SecureRandom secureRandom = new SecureRandom();
        context.init(null, trustManagers, secureRandom);
        return context.getSocketFactory();
    }

    /**
     * Construction and initApi both run inside the lock, so initApi runs only once for the
     * process-wide instance.
     */
    public static TaxophoneApiClient getInstance() {
        if (instance == null) {
            synchronized (TaxophoneApiClient.class) {
                if (instance == null) {
                    instance = new TaxophoneApiClient();
                    instance.initApi();
                }
            }
        }

        return instance;
    }

    /**
     * Any failure during setup is caught here. The listed security and I/O exceptions are logged
     * as Init failed, anything else is only printed, and in both cases api remains unset.
     */
    private void initApi() {
        try {
            // Server certificates are checked by a CustomCaTrustManager built from the raw
            // resource tm_ca_root_cert. The same object is used inside the socket factory and is
            // also the trust manager OkHttp is given.
            final CustomCaTrustManager trustManager = new CustomCaTrustManager(TaxophoneApplication.getContext(), new int[]{R.raw.tm_ca_root_cert});
            final TrustManager[] trustManagers = new TrustManager[] { trustManager };

            // Delegates every check to HttpsURLConnection's default verifier, so host names are
            // matched exactly as the platform would match them; the SuppressLint only silences the
            // lint warning about custom verifiers.
            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            };

            // Connect and read timeouts share one resource value in milliseconds, and
            // retryOnConnectionFailure lets OkHttp try again after some connection failures.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(createSocketFactory(trustManagers), trustManager)
                    .hostnameVerifier(hostnameVerifier)
                    .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(cookieJar)
                    .addInterceptor(interceptor)
                    .addInterceptor(apiCache);

            final Retrofit retrofit = new Retrofit.Builder()
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(cookieJar.buildBaseUrl())
                    .build();

            api = retrofit.create(TaxophoneApiService.class);
        } catch (final NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            // logMessage records only the fixed text; the exception details go to standard error
            // via printStackTrace.
            AppLogger.getInstance().logMessage(TaxophoneApiClient.class, "Init failed");
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read from resources on every call; initApi calls it twice, once per timeout.
     */
    private int getConnectionTimeout() {
        final Context context = TaxophoneApplication.getContext();
        return context.getResources().getInteger(R.integer.check_connection_timeout);
    }

    /**
     * Returns the raw Retrofit Response: HTTP error codes still come back non-null with a null
     * body, so callers must check isSuccessful. Null signals an I/O failure or a RuntimeException,
     * such as NetworkOnMainThreadException when this is called on the Android main thread.
     */
    public Response<JsonObject> getServerTime() {
        final Call<JsonObject> call = api.getServerTime();

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * The auth token travels in the X-Auth header, as in every method below that takes auth.
     */
    public Response<JsonObject> getClientInfo(String auth) {
        final Call<JsonObject> call = api.getClientInfo(auth);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Sends no per-user header; only the headers added by the shared interceptors go out.
     */
    public Response<JsonObject> getNewsVersion() {
        final Call<JsonObject> call = api.getNewsVersion();

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);

            return null;
        }
    }

    public Response<JsonObject> getNews() {
        final Call<JsonObject> call = api.getNews();

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Requires an auth token, unlike getCrewGroups below, which sends no per-user header.
     */
    public Response<JsonObject> getCrewsCoords(String auth) {
        final Call<JsonObject> call = api.getCrewsCoords(auth);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> getCrewGroups() {
        final Call<JsonObject> call = api.getCrewGroups();
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * hash is sent as the crew_id query parameter, with width and height as integer query values.
     */
    public Response<JsonObject> getCarPhoto(String auth, String hash, int width, int height) {
        final Call<JsonObject> call = api.getCarPhoto(auth, hash, width, height);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Calls the get_my_orders endpoint, so the method name and the server path differ.
     */
    public Response<JsonObject> getExistingOrders(String auth) {
        final Call<JsonObject> call = api.getExistingOrders(auth);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Fetches GET get_options; setOptions below posts to a different path, options.
     */
    public Response<JsonObject> getCustomization() {
        final Call<JsonObject> call = api.getCustomization();

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Sends fullname and phone as the name and phone query parameters, with no auth or application
     * id header.
     */
    public Response<JsonObject> startAuth(String fullname, String phone) {
        final Call<JsonObject> call = api.startAuth(fullname, phone);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * applicationId goes in the X-Application-Id header, and phone and code go as query
     * parameters.
     */
    public Response<JsonObject> finishAuth(String applicationId, String phone, String code) {
        final Call<JsonObject> call = api.finishAuth(applicationId, phone, code);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> fastAuth(String applicationId, String phone, String referralCode, String verifyDisabled) {
        final Call<JsonObject> call = api.fastAuth(applicationId, referralCode, phone, verifyDisabled);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> getRequirements() {
        final Call<JsonObject> call = api.getRequirements();

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * The program key is sent as the X-TM-Key header, not as a query parameter.
     */
    public Response<JsonObject> getTaxiInfo(String programKey) {
        final Call<JsonObject> call = api.getTaxiInfo(programKey);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * The arguments are reordered for the service: searchInTM comes before searchInGoogle and
     * maxCount goes last. All of them become query parameters on get_addresses_like, so getStreets
     * true is sent as get_streets=true.
     */
    public Response<JsonObject> reverseGeocode(boolean getStreets, boolean getPoints, boolean getHouses, String street, String house, String city, String maxCount, boolean searchInGoogle, boolean searchInTM) {
        final Call<JsonObject> call = api.reverseGeocodeWithTM(getStreets, getPoints, getHouses, street, house, city, searchInTM, searchInGoogle, maxCount);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Posts the JSON object unchanged as the body of get_addresses_in_radius, serialized by the
     * Gson converter.
     */
    public Response<JsonObject> forwardGeocode(JsonObject request) {
        final Call<JsonObject> call = api.forwardGeocodeWithTM(request);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> createOrder(String auth, JsonObject request) {
        final Call<JsonObject> call = api.createOrder(auth, request);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Posts to set_crew with X-Auth; as everywhere here, a failed call returns null rather than
     * throwing.
     */
    public Response<JsonObject> setCrew(String auth, JsonObject request) {
        final Call<JsonObject> call = api.setCrew(auth, request);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException |RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * The group key is sent in the X-Group-Key header, and this method attaches no auth token.
     */
    public Response<JsonObject> getVtmGroup(String groupKey) {
        final Call<JsonObject> call = api.getVtmGroup(groupKey);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Sends both the X-Auth and X-Application-Id headers plus the referral_code query parameter.
     */
    public Response<JsonObject> checkReferralCode(String auth, String applicationId, String referralCode){
        final Call<JsonObject> call = api.checkReferralCode(auth, applicationId, referralCode);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException |RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Cost calculation is a POST with the request object as its body, and the reply is returned
     * unparsed, leaving its fields to the caller.
     */
    public Response<JsonObject> calculateOrderCost(String auth, JsonObject request) {
        final Call<JsonObject> call = api.calculateOrderCost(auth, request);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Feedback is posted to the feed_back path.
     */
    public Response<JsonObject> sendFeedback(String auth, JsonObject request) {
        final Call<JsonObject> call = api.sendFeedback(auth, request);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Posts request to get_optimal_crews; the body is whatever JsonObject the caller built, and
     * this class does not validate it.
     */
    public Response<JsonObject> getOptimalCrews(String auth, JsonObject request) {
        final Call<JsonObject> call = api.getOptimalCrews(auth, request);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * orderId is passed as the order_id query parameter of a GET request.
     */
    public Response<JsonObject>  getOrderState(String auth, String orderId) {
        final Call<JsonObject> call = api.getOrderState(auth, orderId);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Combines the X-Auth and X-Application-Id headers with the phone query parameter.
     */
    public Response<JsonObject>  checkAuth(String auth, String applicationId, String phone) {
        final Call<JsonObject> call = api.checkAuth(auth, applicationId, phone);
        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Cancellation carries only the auth header and a POST body, so the order to cancel must be
     * identified inside request rather than in a query parameter.
     */
    public Response<JsonObject> cancelOrder(String auth, JsonObject request) {
        final Call<JsonObject> call = api.cancelOrder(auth, request);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Posts request to set_order_payment_details with the X-Auth header; on failure the error is
     * logged and null is returned, as in every other method.
     */
    public Response<JsonObject> setOrderPaymentDetails(String auth, JsonObject request) {
        final Call<JsonObject> call = api.setOrderPaymentDetails(auth, request);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Posts to the options path with only the X-Application-Id header and no auth token.
     */
    public Response<JsonObject> setOptions(String applicationId, JsonObject request) {
        final Call<JsonObject> call = api.setOptions(applicationId, request);

        try {
            final Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }
}
