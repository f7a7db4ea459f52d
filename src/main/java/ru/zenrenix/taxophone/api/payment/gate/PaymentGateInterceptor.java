package ru.zenrenix.taxophone.api.payment.gate;

import android.content.Context;

import b.aa;
import b.ac;
import b.u;

import java.io.IOException;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentGateInterceptor implements u {
    @Override
    public ac a(u.a_2 chain) throws IOException {
        aa.a_2 builder = chain.a().f();
        builder.b("X-payment-gate-client", resolveClientKey());
        return chain.a(builder.a());
    }

    private String resolveClientKey() {
        final Context context = TaxophoneApplication.getContext();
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
