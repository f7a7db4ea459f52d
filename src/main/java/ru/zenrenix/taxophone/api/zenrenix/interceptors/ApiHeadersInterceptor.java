package ru.zenrenix.taxophone.api.zenrenix.interceptors;

import android.os.Build;

import b.aa;
import b.ac;
import b.u;

import java.io.IOException;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.services.ServicesManager;

/**
 * Класс добавления необходимых хедеров к запросу
 */
public class ApiHeadersInterceptor implements u {

    @Override
    public ac a(a_2 chain) throws IOException {

        ServicesManager servicesManager = ServicesManager.getInstance();
        String clientKey = servicesManager.getApiKey();

        // A missing key is sent as an empty header value rather than omitting the header.
        if (clientKey == null) {
            clientKey = "";
        }

        aa request = chain.a();
        aa.a_2 builder = request.f();

        // A key already set on the request wins; only requests without one get the stored key.
        if (request.a("X-TM-Key") == null) {
            builder.b("X-TM-Key", clientKey);
        }
        builder.b("X-Platform-Id", "android");

        String deviceBrand = Build.BRAND;
        String deviceName = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        // Density goes into the agent as Scale, e.g. 2.625 is printed as "2.63" with Locale.US so
        // the decimal mark is always a dot.
        float dpi = TaxophoneApplication.getInstance().getResources().getDisplayMetrics().density;

        String userAgent = String.format(Locale.US,
                "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)",
                "7.2.0-201811121341", deviceBrand, deviceName, androidVersion, dpi);
        builder.b("User-Agent", userAgent);

        aa newRequest = builder.a();

        return chain.a(newRequest);
    }
}
