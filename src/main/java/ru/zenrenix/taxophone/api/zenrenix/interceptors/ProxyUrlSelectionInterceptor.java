/*
 * Rewrites the host and port of each outgoing request according to the last path segment, which it
 * treats as the API method name. The two address-search methods go to the proxy reported by
 * SearchProvider while it says that proxy is available. Listed methods go to either the service or
 * the client-service endpoint read from string resources, and any other method is logged and sent
 * to the service endpoint. Both resource endpoints are built on first use and then reused by this
 * instance, and buildBaseUrl reads the same service endpoint.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import android.content.Context;
import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import java.io.IOException;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ssl.ServerEndpoint;
import ru.zenrenix.taxophone.provider.address.SearchProvider;

/**
 * Класс перенаправления запросов на нужный сервер по api
 */
public class ProxyUrlSelectionInterceptor implements Interceptor {

    /**
     * Определение endpoint для заданного метода
     */
    private ServerEndpoint resolveEndpoint(String apiMethod) {
        ServerEndpoint endpoint = endpointForMethod(apiMethod);

        return endpoint;
    }

    /**
     * Прокси для поиска адресов. Если порт не указан, используется 443
     */
    private ServerEndpoint getProxyEndpoint() {
        // The address is split on ':', so "host:8443" gives host and port 8443; with more than one
        // colon only the first two parts are used.
        String serviceAddressString = SearchProvider.getInstance().getAddress();
        String[] serviceAddressParts = serviceAddressString.split(":");

        // With no colon the port defaults to 443, so "host" becomes host and 443.
        if (serviceAddressParts.length == 1) {
            serviceAddressParts = new String[]{serviceAddressParts[0], "443"};
        }

        ServerEndpoint endpoint = new ServerEndpoint(serviceAddressParts[0], serviceAddressParts[1]);

        return endpoint;
    }

    /**
     * Адрес сервера для заданного метода
     */
    private ServerEndpoint endpointForMethod(String method) {
        // A new API method must be added to one of these groups, otherwise it reaches the default
        // branch and only an error log shows that it was routed to the service endpoint.
        switch (method) {
            case "fast_auth":
            case "check_auth":
            case "start_auth":
            case "finish_auth":
            case "get_car_photo":
            case "create_order":
            case "cancel_order":
            case "set_crew":
            case "calc_order_cost":
            case "get_order_state":
            case "feed_back":
            case "get_optimal_crews":
            case "get_crews_coords":
            case "set_order_payment_details":
            case "get_news":
            case "get_news_version":
            case "check_referral_code":
            case "options":
                return getServiceEndpoint();
            case "get_my_orders":
            case "get_server_time":
            case "get_crew_groups":
            case "get_requirements":
            case "get_options":
            case "get_taxi_info":
            case "get_client_info":
            case "get_group":
                return getClientServiceEndpoint();
            default: {
                Log.e("ProxyUrlSelectionInterc", String.format("Need to define URL for endpoint: %s", method));

                return getServiceEndpoint();
            }
        }
    }

    /**
     * Created lazily by the getters below and never rebuilt, so they keep the resource values read
     * on first use.
     */
    private ServerEndpoint serviceEndpoint;
    private ServerEndpoint clientServiceEndpoint;

    private ServerEndpoint getServiceEndpoint() {
        if (serviceEndpoint == null) {
            Context context = TaxophoneApplication.getInstance();

            serviceEndpoint = new ServerEndpoint(context.getString(R.string.service_address),
                    context.getString(R.string.service_port));
        }

        return serviceEndpoint;
    }

    private ServerEndpoint getClientServiceEndpoint() {
        if (clientServiceEndpoint == null) {
            Context context = TaxophoneApplication.getInstance();

            clientServiceEndpoint = new ServerEndpoint(context.getString(R.string.client_service_address),
                    context.getString(R.string.client_service_port));
        }

        return clientServiceEndpoint;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The method name is the last path segment: for .../taxi_caller_api/<version>/get_news it
        // is get_news; a URL ending in a slash yields an empty segment, which falls to the default
        // branch.
        List<String> pathSegments = chain.request().url().pathSegments();
        int pathSegmentsCount = pathSegments.size();

        String apiMethod = pathSegments.get(pathSegmentsCount - 1);

        // When the proxy is unavailable these two methods are not in the switch, so they fall to
        // the default branch and go to the service endpoint.
        if ((apiMethod.equals("get_addresses_in_radius") || apiMethod.equals("get_addresses_like"))
                && SearchProvider.getInstance().isZenreNixAvailable()) {
            ServerEndpoint proxy = getProxyEndpoint();

            // Only host and port change, path and query stay; a port that is not a number makes
            // Integer.parseInt throw NumberFormatException out of the interceptor.
            HttpUrl url = request.url().newBuilder().host(proxy.getHost())
                    .port(Integer.parseInt(proxy.getPort()))
                    .build();

            Request.Builder builder = request.newBuilder()
                    .url(url);

            Object tag = request.tag();

            // Тэг переносится, только если он задан отдельно от самого запроса
            boolean hasTag = tag != null && !tag.equals(request);

            // Passing null lets the rebuilt request use its default tag instead of carrying the
            // old request object as its tag.
            builder.tag(hasTag ? tag : null);

            return chain.proceed(builder.build());
        }

        // Получение необходимого endpoint для метода apiMethod
        ServerEndpoint serverEndpoint = resolveEndpoint(apiMethod);

        // Передача запроса на нужный сервер
        HttpUrl url = request.url().newBuilder().host(serverEndpoint.getHost()).port(Integer.parseInt(serverEndpoint.getPort())).build();

        // Same rebuild as in the proxy branch, keeping path and query and copying only a tag set
        // apart from the request.
        Request.Builder builder = request.newBuilder()
                .url(url);

        Object tag = request.tag();

        // Тэг переносится, только если он задан отдельно от самого запроса
        boolean hasTag = tag != null && !tag.equals(request);

        builder.tag(hasTag ? tag : null);

        return chain.proceed(builder.build());
    }

    /**
     * Строит url для api сервера, исходя из версии api
     */
    public String buildBaseUrl() {
        // The result is https, host and port of the service endpoint, then
        // taxi_caller_api/<version>/ with a trailing slash, which Retrofit requires of a base URL.
        String apiVersion = TaxophoneApplication.getInstance().getString(R.string.api_version);
        return String.format("https://%1$s:%2$s/taxi_caller_api/%3$s/", getServiceEndpoint().getHost(), getServiceEndpoint().getPort(), apiVersion);
    }
}
