/*
 * Adds identification headers to each request in the OkHttp chain: the selected program key as
 * X-TM-Key unless the caller already set one, a fixed platform id, and a User-Agent built from the
 * device brand, model, Android release and display density.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import android.os.Build;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

/**
 * Класс добавления необходимых хедеров к запросу
 */
public class ApiHeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        ServicesManager servicesManager = ServicesManager.getInstance();
        String clientKey = servicesManager.getSelectedProgramKey();

        // A missing program key is sent as an empty header value rather than leaving the header
        // out.
        if (clientKey == null) {
            clientKey = "";
        }

        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // An X-TM-Key already present on the request wins over the selected program key.
        if (request.header("X-TM-Key") == null) {
            builder.header("X-TM-Key", clientKey);
        }
        builder.header("X-Platform-Id", "android");

        String deviceBrand = Build.BRAND;
        String deviceName = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        float dpi = TaxophoneApplication.getInstance().getResources().getDisplayMetrics().density;

        // Locale.US keeps a dot as the decimal mark in the scale; density 3.0 gives Scale/3.00 and
        // 2.75 gives Scale/2.75.
        String userAgent = String.format(Locale.US,
                "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)",
                "7.2.0-201811121341", deviceBrand, deviceName, androidVersion, dpi);
        builder.header("User-Agent", userAgent);

        Request newRequest = builder.build();

        return chain.proceed(newRequest);
    }
}
