// Stand-in support: shared plumbing of the stand-in servers (taxi server, payment gate, push
// server) that replace the real back ends in tests and by-hand runs. Not part of the app.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Helpers shared by the stand-in servers: data files, the HTTPS key, request parsing and JSON
 * replies.
 */
public final class StubSupport {

    /** Folder of the data files on the test class path. */
    static final String RESOURCE_DIR = "/stubs/";
    /** Fallback folder of the data files when the class path does not hold them. */
    static final String FILE_DIR = System.getProperty("stubs.dir", "stubs/src/test/resources/stubs");
    /** Password of server.p12 (store and key). */
    static final String KEY_PASSWORD = "standin";

    private StubSupport() {
    }

    static void log(String server, String message) {
        System.out.println("[stand-in " + server + "] " + message);
        System.out.flush();
    }

    /** The threads a stand-in serves requests on: daemons, so they never keep the JVM alive. */
    static ExecutorService daemonPool(String threadName) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /** Opens a data file: first from the class path (/stubs/NAME), then from the stubs folder. */
    static InputStream open(String name) throws IOException {
        InputStream in = StubSupport.class.getResourceAsStream(RESOURCE_DIR + name);
        if (in != null) {
            return in;
        }
        File file = new File(FILE_DIR, name);
        if (!file.isFile()) {
            throw new IOException("stand-in data file not found: " + name + " (class path " + RESOURCE_DIR
                    + " or " + file.getAbsolutePath() + ")");
        }
        return new FileInputStream(file);
    }

    static JsonObject loadJson(String name) {
        try (InputStream in = open(name)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS context keyed by server.p12 (self-signed, SAN localhost and 127.0.0.1). */
    static SSLContext sslContext() {
        try (InputStream in = open("server.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_PASSWORD.toCharArray());
            // The JDK's own TLS (SunJSSE) when present, so the server side does not depend on the
            // providers a test sandbox (e.g. Robolectric's Conscrypt) installs.
            KeyManagerFactory kmf;
            SSLContext context;
            if (Security.getProvider("SunJSSE") != null) {
                kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                context = SSLContext.getInstance("TLS", "SunJSSE");
            } else {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                context = SSLContext.getInstance("TLS");
            }
            kmf.init(keyStore, KEY_PASSWORD.toCharArray());
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in HTTPS key could not be loaded", e);
        }
    }

    /** Query parameters, URL-decoded; a repeated name keeps its last value. */
    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Name=value pairs joined by '&' (a query, or a form's body), URL-decoded; a repeated name keeps its last value. */
    static Map<String, String> form(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String bodyText(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The request body as a JSON object; an empty or non-object body gives an empty object. */
    static JsonObject jsonBody(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = new JsonParser().parse(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body == null ? "" : body.toString());
    }

    /** Sends the text (UTF-8) as that content type, or no body when it is empty, and closes the exchange. */
    static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static long lng(JsonObject o, String key, long fallback) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsLong();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }
}
