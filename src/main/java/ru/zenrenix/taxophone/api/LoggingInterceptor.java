package ru.zenrenix.taxophone.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.log.AppLogger;

// Logs every outgoing request under the given tag before passing it on.
public class LoggingInterceptor implements Interceptor {
    private String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The logged request is the same one passed to proceed, so the log reflects exactly what
        // this interceptor forwards.
        AppLogger.getInstance().logRequest(chain.request(), tag);

        return chain.proceed(request);
    }
}
