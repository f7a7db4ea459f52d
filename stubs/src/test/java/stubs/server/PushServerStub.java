// Stand-in for the push server at https://{R.string.push_address}:{R.string.push_port}/api/v2/
// (the app's api/push/PushApiClient and PushApiService: POST devices, DELETE devices/{push_token}).
// Plain: it keeps the devices registered. Not part of the app.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import static stubs.server.StubSupport.str;

/**
 * A small push server over HTTPS (server.p12) on 127.0.0.1:{@link #PORT}, base path /api/v2/. Register:
 * POST devices {platform, push_token, device_id, release, app_key} (headers X-Application-Id,
 * X-Tm-Key); unregister: DELETE devices/{push_token}. Replies {"code":0,"descr":"OK","data":{...}}.
 */
public final class PushServerStub {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18090;

    private static final String NAME = "push";
    private static final Object LOCK = new Object();

    private static HttpsServer server;
    private static ExecutorService executor;

    /** push token -> the registration body plus application_id and tm_key from the headers. */
    private static final Map<String, JsonObject> devices = new LinkedHashMap<>();

    private PushServerStub() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            executor = StubSupport.daemonPool("stand-in-push");
            server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(StubSupport.sslContext()));
            server.createContext("/", PushServerStub::handle);
            server.setExecutor(executor);
            server.start();
            StubSupport.log(NAME, "listening on https://" + HOST + ":" + PORT + "/api/v2/");
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in push server could not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            devices.clear();
        }
    }

    // ---- test hooks ----

    /** The registered devices by push token (copies). */
    public static Map<String, JsonObject> devices() {
        synchronized (LOCK) {
            Map<String, JsonObject> copy = new LinkedHashMap<>();
            for (Map.Entry<String, JsonObject> e : devices.entrySet()) {
                copy.put(e.getKey(), e.getValue().deepCopy());
            }
            return copy;
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] p = path.replaceAll("^/+|/+$", "").split("/");
            JsonObject body = StubSupport.jsonBody(StubSupport.bodyText(exchange));
            int status;
            JsonObject reply;
            synchronized (LOCK) {
                if (p.length < 3 || !"api".equals(p[0]) || !"v2".equals(p[1]) || !"devices".equals(p[2])) {
                    status = 404;
                    reply = reply(404, "unknown path " + path, null);
                } else if ("POST".equals(method) && p.length == 3) {
                    String token = str(body, "push_token", "");
                    if (token.isEmpty()) {
                        status = 400;
                        reply = reply(400, "push_token is required", null);
                    } else {
                        JsonObject device = body.deepCopy();
                        device.addProperty("application_id", exchange.getRequestHeaders().getFirst("X-Application-Id"));
                        device.addProperty("tm_key", exchange.getRequestHeaders().getFirst("X-Tm-Key"));
                        devices.put(token, device);
                        JsonObject data = new JsonObject();
                        data.addProperty("id", token);
                        status = 200;
                        reply = reply(0, "OK", data);
                    }
                } else if ("DELETE".equals(method) && p.length == 4) {
                    boolean removed = devices.remove(p[3]) != null;
                    JsonObject data = new JsonObject();
                    data.addProperty("removed", removed);
                    status = 200;
                    reply = reply(0, "OK", data);
                } else {
                    status = 405;
                    reply = reply(405, "unsupported " + method + " " + path, null);
                }
            }
            StubSupport.log(NAME, method + " " + path + (body.size() == 0 ? "" : " " + body) + " -> " + status);
            StubSupport.send(exchange, status, reply);
        } catch (Throwable t) {
            StubSupport.log(NAME, "failed: " + t);
            StubSupport.send(exchange, 500, reply(500, String.valueOf(t), null));
        }
    }

    private static JsonObject reply(int code, String descr, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("descr", descr);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }
}
