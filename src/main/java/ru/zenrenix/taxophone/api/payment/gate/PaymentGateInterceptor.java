/*
 * Adds an X-payment-gate-client header to every request that passes through the OkHttp chain. The
 * key is chosen on each call from the optional boolean resource dev_server: the dev key when that
 * resource exists and is true, otherwise the regular key.
 */
package ru.zenrenix.taxophone.api.payment.gate;

import android.content.Context;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentGateInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.header("X-payment-gate-client", resolveClientKey());
        return chain.proceed(builder.build());
    }

    private String resolveClientKey() {
        final Context context = TaxophoneApplication.getContext();
        // getIdentifier returns 0 when no bool resource named dev_server exists in the app
        // package, so builds without it fall back to the regular key.
        final int resId = context.getResources().getIdentifier("dev_server", "bool", context.getPackageName());
        if (resId != 0) {
            final boolean devServer = context.getResources().getBoolean(resId);
            if (devServer) {
                return "YOUR_DEV_PAYMENT_GATE_CLIENT_KEY";
            } else {
                return "YOUR_PAYMENT_GATE_CLIENT_KEY";
            }
        } else {
            return "YOUR_PAYMENT_GATE_CLIENT_KEY";
        }
    }
}
