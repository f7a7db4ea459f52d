// Stand-in for the taxi server "taxi_caller_api" (HTTPS) that the app's TaxophoneApiClient talks
// to: both its "service" endpoint (R.string.service_address/service_port) and its "client
// service" endpoint (R.string.client_service_address/client_service_port). Not part of the app.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import static stubs.server.StubSupport.bool;
import static stubs.server.StubSupport.digits;
import static stubs.server.StubSupport.distanceKm;
import static stubs.server.StubSupport.lng;
import static stubs.server.StubSupport.num;
import static stubs.server.StubSupport.str;

/**
 * A small working taxi server: every taxi_caller_api method the app calls, answered from the data
 * files in stubs/src/test/resources/stubs (group.json, options.json, crew_groups.json,
 * requirements.json, taxi_info.json, crews.json, addresses.json, news.json, client.json) and from
 * what it was sent. Replies use the server's envelope {"code":0,"descr":"OK","data":{...}}.
 *
 * <p>Tests start it with {@link StandInServers#start()} (or {@link #start()}) and use the static
 * hooks: {@link #authCode(String)}, {@link #advanceOrder(long)}, {@link #requests(String)} and so on.
 */
public final class TaxiServerStub {

    public static final String HOST = "127.0.0.1";
    /** Port of the "service" endpoint (auth, orders, crews, news...). */
    public static final int SERVICE_PORT = 18443;
    /** Port of the "client service" endpoint (server time, group, options, catalogues...). */
    public static final int CLIENT_SERVICE_PORT = 18444;

    /** Order states the driver stand-in moves an order through, in order. */
    public static final String[] DRIVER_STATES = {"new", "crew_assigned", "crew_at_place", "client_inside", "finished"};

    private static final String NAME = "taxi";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Speed the driver stand-in drives at, for trip times. */
    private static final double SPEED_KMH = 30.0;
    /** Crews farther than this from the source address (another city) are not offered. */
    private static final double CITY_KM = 60.0;

    private static HttpsServer serviceServer;
    private static HttpsServer clientServer;
    private static ExecutorService executor;
    private static ScheduledExecutorService driver;

    // ---- data (from the files) ----
    private static String groupKey;
    private static JsonObject group;
    private static JsonObject options;
    private static long optionsTimestamp;
    private static JsonArray crewGroups;
    private static long crewGroupsTimestamp;
    private static JsonArray requirements;
    private static long requirementsTimestamp;
    private static JsonObject taxiInfoByKey;
    private static long taxiInfoTimestamp;
    private static List<Crew> crews;
    private static JsonArray streets;
    private static JsonArray points;
    private static JsonArray news;
    private static int newsVersion;
    private static JsonObject clientDefaults;
    private static Set<String> validReferralCodes;

    // ---- state ----
    private static final Map<String, String> pendingCodes = new HashMap<>();
    private static final Map<String, Integer> wrongCodes = new HashMap<>();
    private static final Map<String, Long> lastCodeTime = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Client> clients = new LinkedHashMap<>();
    private static final Map<Long, Order> orders = new LinkedHashMap<>();
    private static long nextOrderId;
    private static Long lastOrderId;
    private static final Map<String, String> languages = new HashMap<>();
    private static final List<Received> received = new ArrayList<>();
    private static final Map<String, Integer> forcedCodes = new HashMap<>();
    private static long clockOffsetMillis;
    private static int authRateLimitSeconds;

    static {
        reset();
    }

    private TaxiServerStub() {
    }

    // =====================================================================================
    // Life cycle
    // =====================================================================================

    /** Starts both endpoints on 127.0.0.1 (SERVICE_PORT, CLIENT_SERVICE_PORT); does nothing if running. */
    public static synchronized void start() {
        if (serviceServer != null) {
            return;
        }
        try {
            SSLContext ssl = StubSupport.sslContext();
            executor = StubSupport.daemonPool("stand-in-taxi");
            serviceServer = create(SERVICE_PORT, ssl, "service");
            clientServer = create(CLIENT_SERVICE_PORT, ssl, "client-service");
            serviceServer.start();
            clientServer.start();
            StubSupport.log(NAME, "listening on https://" + HOST + ":" + SERVICE_PORT + " (service) and https://"
                    + HOST + ":" + CLIENT_SERVICE_PORT + " (client service), path /taxi_caller_api/{version}/{method}");
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in taxi server could not start", e);
        }
    }

    private static HttpsServer create(int port, SSLContext ssl, String label) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> handle(exchange, label));
        server.setExecutor(executor);
        return server;
    }

    public static synchronized void stop() {
        stopDriver();
        if (serviceServer != null) {
            serviceServer.stop(0);
            serviceServer = null;
        }
        if (clientServer != null) {
            clientServer.stop(0);
            clientServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Reloads the data files and forgets every code, token, client, order and received request. */
    public static void reset() {
        synchronized (LOCK) {
            JsonObject groupFile = StubSupport.loadJson("group.json");
            groupKey = groupFile.get("group_key").getAsString();
            group = groupFile.getAsJsonObject("group");

            JsonObject optionsFile = StubSupport.loadJson("options.json");
            options = optionsFile.getAsJsonObject("options");
            optionsTimestamp = optionsFile.get("timestamp").getAsLong();

            JsonObject groupsFile = StubSupport.loadJson("crew_groups.json");
            crewGroups = groupsFile.getAsJsonArray("crew_groups");
            crewGroupsTimestamp = groupsFile.get("timestamp").getAsLong();

            JsonObject requirementsFile = StubSupport.loadJson("requirements.json");
            requirements = requirementsFile.getAsJsonArray("crew_props");
            requirementsTimestamp = requirementsFile.get("timestamp").getAsLong();

            JsonObject infoFile = StubSupport.loadJson("taxi_info.json");
            taxiInfoByKey = infoFile.getAsJsonObject("by_tm_key");
            taxiInfoTimestamp = infoFile.get("timestamp").getAsLong();

            crews = new ArrayList<>();
            for (JsonElement e : StubSupport.loadJson("crews.json").getAsJsonArray("crews")) {
                crews.add(new Crew(e.getAsJsonObject()));
            }

            JsonObject addressesFile = StubSupport.loadJson("addresses.json");
            streets = addressesFile.getAsJsonArray("streets");
            points = addressesFile.getAsJsonArray("points");

            JsonObject newsFile = StubSupport.loadJson("news.json");
            news = newsFile.getAsJsonArray("news");
            newsVersion = newsFile.get("version").getAsInt();

            JsonObject clientFile = StubSupport.loadJson("client.json");
            clientDefaults = clientFile.getAsJsonObject("defaults");
            validReferralCodes = new HashSet<>();
            for (JsonElement e : clientFile.getAsJsonArray("valid_referral_codes")) {
                validReferralCodes.add(e.getAsString().toUpperCase(Locale.ROOT));
            }

            pendingCodes.clear();
            wrongCodes.clear();
            lastCodeTime.clear();
            tokens.clear();
            clients.clear();
            orders.clear();
            nextOrderId = 1001;
            lastOrderId = null;
            languages.clear();
            received.clear();
            forcedCodes.clear();
            clockOffsetMillis = 0;
            authRateLimitSeconds = 0;
        }
    }

    /** Runs the driver stand-in by itself: every stepMillis each open order moves one state on. */
    public static synchronized void startDriver(long stepMillis) {
        stopDriver();
        driver = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-driver");
            t.setDaemon(true);
            return t;
        });
        driver.scheduleAtFixedRate(() -> {
            try {
                List<Long> ids;
                synchronized (LOCK) {
                    ids = new ArrayList<>(orders.keySet());
                }
                for (Long id : ids) {
                    advanceOrder(id);
                }
            } catch (RuntimeException e) {
                StubSupport.log(NAME, "driver: " + e);
            }
        }, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
        StubSupport.log(NAME, "driver stand-in moves orders on every " + stepMillis + " ms");
    }

    public static synchronized void stopDriver() {
        if (driver != null) {
            driver.shutdownNow();
            driver = null;
        }
    }

    // =====================================================================================
    // Test hooks
    // =====================================================================================

    /** The sign-in code start_auth issued for this phone (any formatting; digits compared), or null. */
    public static String authCode(String phone) {
        synchronized (LOCK) {
            return pendingCodes.get(digits(phone));
        }
    }

    /** The last auth token issued to this phone (finish_auth or fast_auth), or null. */
    public static String tokenOf(String phone) {
        synchronized (LOCK) {
            Client client = clients.get(digits(phone));
            return client == null ? null : client.lastToken;
        }
    }

    /**
     * The driver stand-in's step: moves the order one state on (new, crew_assigned, crew_at_place,
     * client_inside, finished) and returns the new state. An order with no free crew stays "new";
     * finished, aborted and unknown orders do not move (null for unknown).
     */
    public static String advanceOrder(long orderId) {
        synchronized (LOCK) {
            Order order = orders.get(orderId);
            if (order == null) {
                return null;
            }
            String before = order.state;
            advance(order);
            if (!before.equals(order.state)) {
                StubSupport.log(NAME, "driver: order " + orderId + " " + before + " -> " + order.state
                        + (order.crew != null ? " (crew " + order.crew.id + ")" : ""));
            }
            return order.state;
        }
    }

    /** Sets any state (e.g. "calc_completed", "pay_type_defined", "driver_refused", "aborted"). */
    public static void setOrderState(long orderId, String state) {
        synchronized (LOCK) {
            Order order = orders.get(orderId);
            if (order == null) {
                throw new IllegalArgumentException("no order " + orderId);
            }
            if (order.crew == null && !"new".equals(state) && !"in_queue".equals(state)
                    && !"waiting_confirm".equals(state) && !"aborted".equals(state)) {
                assignCrew(order);
            }
            order.state = state;
            if ("finished".equals(state) || "aborted".equals(state)) {
                release(order);
            }
        }
    }

    /** The id of the last order create_order kept, or null until it has kept one. */
    public static Long lastOrderId() {
        synchronized (LOCK) {
            return lastOrderId;
        }
    }

    /** The order as get_order_state serves it (a copy), or null. */
    public static JsonObject order(long orderId) {
        synchronized (LOCK) {
            Order order = orders.get(orderId);
            return order == null ? null : order.toJson(true);
        }
    }

    /** The state of the order, or null. */
    public static String orderState(long orderId) {
        synchronized (LOCK) {
            Order order = orders.get(orderId);
            return order == null ? null : order.state;
        }
    }

    /** The feed_back body kept for the order, or null. */
    public static JsonObject feedback(long orderId) {
        synchronized (LOCK) {
            Order order = orders.get(orderId);
            return order == null || order.feedback == null ? null : order.feedback.deepCopy();
        }
    }

    /** The last set_order_payment_details body kept for the order, or null. */
    public static JsonObject paymentDetails(long orderId) {
        synchronized (LOCK) {
            Order order = orders.get(orderId);
            return order == null || order.paymentDetails == null ? null : order.paymentDetails.deepCopy();
        }
    }

    /**
     * Every request received for a method, oldest first; each is
     * {"endpoint", "query":{...}, "body":{...}, "headers":{X-Auth, X-TM-Key, X-Application-Id, X-Group-Key, X-Platform-Id}}.
     */
    public static List<JsonObject> requests(String method) {
        synchronized (LOCK) {
            List<JsonObject> result = new ArrayList<>();
            for (Received r : received) {
                if (r.method.equals(method)) {
                    result.add(r.json.deepCopy());
                }
            }
            return result;
        }
    }

    public static int requestCount(String method) {
        return requests(method).size();
    }

    /** The next call of this method answers {"code":code} without doing anything (e.g. create_order 106). */
    public static void failNext(String method, int code) {
        synchronized (LOCK) {
            forcedCodes.put(method, code);
        }
    }

    /** Adds one item (as in news.json) to the news served until the next reset. */
    public static void addNews(JsonObject item) {
        synchronized (LOCK) {
            news.add(item);
        }
    }

    /** Changes one get_options key (String, Number, Boolean or JsonElement) and bumps the options timestamp. */
    public static void setOption(String key, Object value) {
        synchronized (LOCK) {
            options.add(key, toJson(value));
            optionsTimestamp++;
        }
    }

    /** Shifts the clock get_server_time reports (for the wrong-clock check). */
    public static void setClockOffsetMillis(long offset) {
        synchronized (LOCK) {
            clockOffsetMillis = offset;
        }
    }

    /** start_auth for the same phone again within this many seconds answers 117 (0 = off, the default). */
    public static void setAuthRateLimitSeconds(int seconds) {
        synchronized (LOCK) {
            authRateLimitSeconds = seconds;
        }
    }

    /** The language the "options" method stored for this application id, or null. */
    public static String language(String applicationId) {
        synchronized (LOCK) {
            return languages.get(applicationId);
        }
    }

    // =====================================================================================
    // HTTP
    // =====================================================================================

    private static void handle(HttpExchange exchange, String endpoint) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] segments = path.split("/");
            if (segments.length < 2 || !path.startsWith("/taxi_caller_api/")) {
                JsonObject reply = error(404, "unknown path " + path);
                StubSupport.send(exchange, 404, reply);
                return;
            }
            String method = segments[segments.length - 1];
            Request request = new Request(endpoint, method, StubSupport.query(exchange),
                    StubSupport.jsonBody(StubSupport.bodyText(exchange)), exchange.getRequestHeaders());
            JsonObject reply;
            synchronized (LOCK) {
                received.add(new Received(request));
                Integer forced = forcedCodes.remove(method);
                reply = forced != null ? error(forced, "forced by a test") : dispatch(request);
            }
            StubSupport.log(NAME, exchange.getRequestMethod() + " " + endpoint + " " + method
                    + (request.query.isEmpty() ? "" : " " + request.query)
                    + (request.body.size() == 0 ? "" : " " + request.body) + " -> code " + reply.get("code"));
            StubSupport.send(exchange, 200, reply);
        } catch (Throwable t) {
            StubSupport.log(NAME, "failed: " + t);
            t.printStackTrace();
            StubSupport.send(exchange, 500, error(500, String.valueOf(t)));
        }
    }

    private static JsonObject dispatch(Request r) {
        switch (r.method) {
            case "get_server_time": return getServerTime();
            case "start_auth": return startAuth(r);
            case "finish_auth": return finishAuth(r);
            case "fast_auth": return fastAuth(r);
            case "check_auth": return checkAuth(r);
            case "get_client_info": return getClientInfo(r);
            case "get_group": return getGroup(r);
            case "get_crew_groups": return withTimestamp(ok(wrap("crew_groups", publicCrewGroups())), crewGroupsTimestamp);
            case "get_requirements": return withTimestamp(ok(wrap("crew_props", publicRequirements())), requirementsTimestamp);
            case "get_options": return withTimestamp(ok(options.deepCopy()), optionsTimestamp);
            case "get_taxi_info": return getTaxiInfo(r);
            case "get_news_version": return ok(wrap("version", new JsonPrimitive(newsVersion)));
            case "get_news": return getNews(r);
            case "get_crews_coords": return getCrewsCoords(r);
            case "get_optimal_crews": return getOptimalCrews(r);
            case "get_car_photo": return getCarPhoto(r);
            case "get_addresses_like": return getAddressesLike(r);
            case "get_addresses_in_radius": return getAddressesInRadius(r);
            case "calc_order_cost": return calcOrderCost(r);
            case "create_order": return createOrder(r);
            case "set_crew": return setCrew(r);
            case "cancel_order": return cancelOrder(r);
            case "get_order_state": return getOrderState(r);
            case "get_my_orders": return getMyOrders(r);
            case "feed_back": return feedBack(r);
            case "set_order_payment_details": return setOrderPaymentDetails(r);
            case "check_referral_code": return checkReferralCode(r);
            case "options": return setOptions(r);
            default: return error(404, "unknown method " + r.method);
        }
    }

    // =====================================================================================
    // Methods
    // =====================================================================================

    private static JsonObject getServerTime() {
        return ok(wrap("server_time", new JsonPrimitive(formatTime(now()))));
    }

    /** start_auth?name&phone: issues a 4-digit code for the phone, printed to the log. */
    private static JsonObject startAuth(Request r) {
        String phone = digits(r.q("phone"));
        if (phone.length() < 10) {
            return error(101, "wrong phone number");
        }
        long nowMillis = System.currentTimeMillis();
        Long last = lastCodeTime.get(phone);
        if (authRateLimitSeconds > 0 && last != null && nowMillis - last < authRateLimitSeconds * 1000L) {
            return error(117, "code already sent, try later");
        }
        String code = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        pendingCodes.put(phone, code);
        wrongCodes.remove(phone);
        lastCodeTime.put(phone, nowMillis);
        client(phone).name = r.q("name");
        StubSupport.log(NAME, "start_auth: sign-in code for +" + phone + " is " + code);
        return ok();
    }

    /** finish_auth?phone&code: 0 and data.auth_token; 101 wrong code, 102 no code asked, 103 too many tries. */
    private static JsonObject finishAuth(Request r) {
        String phone = digits(r.q("phone"));
        String expected = pendingCodes.get(phone);
        if (expected == null) {
            return error(102, "no code was sent to this phone");
        }
        if (!expected.equals(r.q("code").trim())) {
            int tries = wrongCodes.merge(phone, 1, Integer::sum);
            if (tries >= 3) {
                pendingCodes.remove(phone);
                wrongCodes.remove(phone);
                return error(103, "too many wrong codes, ask for a new one");
            }
            return error(101, "wrong code");
        }
        pendingCodes.remove(phone);
        wrongCodes.remove(phone);
        return ok(wrap("auth_token", new JsonPrimitive(issueToken(phone, r.header("X-Application-Id")))));
    }

    /** fast_auth?name&phone&verify_disabled: signs in without a code. */
    private static JsonObject fastAuth(Request r) {
        String phone = digits(r.q("phone"));
        if (phone.length() < 10) {
            return error(101, "wrong phone number");
        }
        if (!r.q("name").isEmpty()) {
            client(phone).name = r.q("name");
        }
        return ok(wrap("auth_token", new JsonPrimitive(issueToken(phone, r.header("X-Application-Id")))));
    }

    /** check_auth?phone with X-Auth: 0 while the token is signed in (for that phone, if given). */
    private static JsonObject checkAuth(Request r) {
        String phone = tokens.get(r.header("X-Auth"));
        if (phone == null) {
            return error(1, "not signed in");
        }
        String asked = digits(r.q("phone"));
        if (!asked.isEmpty() && !asked.equals(phone)) {
            return error(1, "token belongs to another phone");
        }
        return ok();
    }

    private static JsonObject getClientInfo(Request r) {
        Client client = signedIn(r);
        if (client == null) {
            return error(1, "not signed in");
        }
        JsonObject data = clientDefaults.deepCopy();
        data.addProperty("bonus_balance", client.bonusBalance);
        data.addProperty("balance", client.balance);
        data.addProperty("referral_code", client.referralCode);
        data.addProperty("invite_referral_code", client.inviteReferralCode);
        data.addProperty("invite_referral_code_used", client.inviteReferralCode != null && !client.inviteReferralCode.isEmpty());
        data.addProperty("phone", "+" + client.phone);
        data.addProperty("name", client.name);
        return ok(data);
    }

    /** get_group with X-Group-Key: data.group with the current catalogue timestamps in each tm_keys entry. */
    private static JsonObject getGroup(Request r) {
        if (!groupKey.equals(r.header("X-Group-Key"))) {
            return error(2, "unknown group key");
        }
        JsonObject g = group.deepCopy();
        for (JsonElement e : g.getAsJsonArray("tm_keys")) {
            JsonObject company = e.getAsJsonObject();
            company.addProperty("options_timestamp", optionsTimestamp);
            company.addProperty("crew_groups_timestamp", crewGroupsTimestamp);
            company.addProperty("requirements_timestamp", requirementsTimestamp);
            company.addProperty("taxi_info_timestamp", taxiInfoTimestamp);
        }
        return ok(wrap("group", g));
    }

    /** get_taxi_info with X-TM-Key: the company's contacts. */
    private static JsonObject getTaxiInfo(Request r) {
        String key = r.header("X-TM-Key");
        JsonObject info = key == null ? null : taxiInfoByKey.getAsJsonObject(key);
        if (info == null) {
            return error(2, "unknown tm key");
        }
        return withTimestamp(ok(info.deepCopy()), taxiInfoTimestamp);
    }

    /** get_news: the group-wide items and those of the calling company (X-TM-Key). */
    private static JsonObject getNews(Request r) {
        String key = r.header("X-TM-Key");
        JsonArray list = new JsonArray();
        for (JsonElement e : news) {
            JsonObject item = e.getAsJsonObject();
            String itemKey = str(item, "tm_key", "");
            if (itemKey.isEmpty() || key == null || key.isEmpty() || itemKey.equals(key)) {
                JsonObject copy = item.deepCopy();
                copy.remove("tm_key");
                list.add(copy);
            }
        }
        return ok(wrap("news", list));
    }

    /** get_crews_coords: every crew of the calling company with its state ("free" or "on_order"). */
    private static JsonObject getCrewsCoords(Request r) {
        JsonArray list = new JsonArray();
        for (Crew crew : companyCrews(r.header("X-TM-Key"))) {
            JsonObject c = new JsonObject();
            c.addProperty("crew_id", crew.id);
            c.addProperty("state", crew.orderId == null ? "free" : "on_order");
            c.addProperty("lat", crew.lat);
            c.addProperty("lon", crew.lon);
            list.add(c);
        }
        return ok(wrap("crews_info", list));
    }

    /**
     * get_optimal_crews: free crews of the company that fit the crew group and requirements, nearest
     * to the first address first (distance in km). The body is either the order draft
     * {addresses, crew_group, requirements, ...} or {order_id}.
     */
    private static JsonObject getOptimalCrews(Request r) {
        Client client = signedIn(r);
        JsonObject body = r.body;
        JsonArray addresses = body.getAsJsonArray("addresses");
        int groupId = (int) lng(body, "crew_group", 0);
        List<Long> reqs = longs(body.getAsJsonArray("requirements"));
        String tmKey = r.header("X-TM-Key");
        if (body.has("order_id")) {
            Order order = orders.get(lng(body, "order_id", 0));
            if (order == null || client == null || !order.phone.equals(client.phone)) {
                return error(1, "order not found");
            }
            addresses = order.addresses;
            groupId = order.crewGroup;
            reqs = order.requirements;
            tmKey = order.tmKey;
        }
        double[] source = firstPoint(addresses);
        List<Crew> found = new ArrayList<>();
        for (Crew crew : companyCrews(tmKey)) {
            if (crew.orderId != null || (groupId > 0 && crew.group != groupId) || !crew.requirements.containsAll(reqs)) {
                continue;
            }
            if (client != null && "black".equals(client.favourites.get(crew.id))) {
                continue;
            }
            if (source != null && distanceKm(source[0], source[1], crew.lat, crew.lon) > CITY_KM) {
                continue;
            }
            found.add(crew);
        }
        if (source != null) {
            final double lat = source[0];
            final double lon = source[1];
            found.sort(Comparator.comparingDouble(c -> distanceKm(lat, lon, c.lat, c.lon)));
        }
        JsonArray list = new JsonArray();
        for (Crew crew : found) {
            JsonObject c = crew.info(client);
            c.addProperty("distance", source == null ? 0.0 : round2(distanceKm(source[0], source[1], crew.lat, crew.lon)));
            list.add(c);
        }
        return ok(wrap("crews_info", list));
    }

    /** get_car_photo?crew_id&width&height: a PNG of the car's colour, base64. */
    private static JsonObject getCarPhoto(Request r) {
        Crew crew = crew((int) parseLong(r.q("crew_id"), -1));
        if (crew == null) {
            return error(1, "crew not found");
        }
        int width = (int) Math.max(16, Math.min(512, parseLong(r.q("width"), 128)));
        int height = (int) Math.max(16, Math.min(512, parseLong(r.q("height"), 128)));
        return ok(wrap("car_photo", new JsonPrimitive(carPhoto(crew, width, height))));
    }

    /**
     * get_addresses_like?get_streets&get_points&get_houses&street&house&city&max_addresses_count:
     * streets and points whose names hold every word of "street" (case ignored), the houses of the
     * matching streets that start with "house" (or with a trailing number in "street", as in
     * "Tverskaya 7"), optionally only in "city".
     */
    private static JsonObject getAddressesLike(Request r) {
        boolean wantStreets = parseBool(r.q("get_streets"), true);
        boolean wantPoints = parseBool(r.q("get_points"), true);
        boolean wantHouses = parseBool(r.q("get_houses"), false);
        String text = r.q("street").trim();
        String house = r.q("house").trim();
        String city = r.q("city").trim();
        int max = (int) parseLong(r.q("max_addresses_count"), 50);
        if (max <= 0) {
            max = 50;
        }

        // "Tverskaya 7": a trailing number is the house
        String streetText = text;
        String houseText = house;
        String[] words = text.split("[\\s,]+");
        if (house.isEmpty() && words.length > 1 && Character.isDigit(words[words.length - 1].charAt(0))) {
            houseText = words[words.length - 1];
            streetText = text.substring(0, text.lastIndexOf(houseText)).trim();
        }

        JsonArray found = new JsonArray();
        if (text.isEmpty() && house.isEmpty()) {
            return ok(wrap("addresses", found));
        }
        for (JsonElement e : streets) {
            JsonObject s = e.getAsJsonObject();
            String streetCity = str(s, "city", "");
            if (!city.isEmpty() && !streetCity.toLowerCase(Locale.ROOT).contains(city.toLowerCase(Locale.ROOT))) {
                continue;
            }
            String name = str(s, "street", "");
            boolean wholeMatch = matches(name, text);
            boolean streetMatch = wholeMatch || (!houseText.isEmpty() && matches(name, streetText));
            if (!streetMatch) {
                continue;
            }
            if (wantStreets && wholeMatch && house.isEmpty()) {
                found.add(address("street", streetCity, name, "", "", num(s, "lat", 0), num(s, "lon", 0)));
            }
            if (wantHouses || !houseText.isEmpty()) {
                for (JsonElement he : s.getAsJsonArray("houses")) {
                    JsonObject h = he.getAsJsonObject();
                    String number = str(h, "house", "");
                    if (houseText.isEmpty() || number.toLowerCase(Locale.ROOT).startsWith(houseText.toLowerCase(Locale.ROOT))) {
                        found.add(address("house", streetCity, name, number, "", num(h, "lat", 0), num(h, "lon", 0)));
                    }
                }
            }
        }
        if (wantPoints && house.isEmpty()) {
            for (JsonElement e : points) {
                JsonObject p = e.getAsJsonObject();
                String pointCity = str(p, "city", "");
                if (!city.isEmpty() && !pointCity.toLowerCase(Locale.ROOT).contains(city.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                if (matches(str(p, "point", ""), text)) {
                    found.add(address("point", pointCity, str(p, "street", ""), str(p, "house", ""), str(p, "point", ""),
                            num(p, "lat", 0), num(p, "lon", 0)));
                }
            }
        }
        JsonArray limited = new JsonArray();
        for (int i = 0; i < found.size() && i < max; i++) {
            limited.add(found.get(i));
        }
        return ok(wrap("addresses", limited));
    }

    /**
     * get_addresses_in_radius {radius (m), lat, lon}: houses and points within the radius, nearest
     * first (at most 20); with none inside, the nearest house within 1.5 km.
     */
    private static JsonObject getAddressesInRadius(Request r) {
        double lat = num(r.body, "lat", Double.NaN);
        double lon = num(r.body, "lon", Double.NaN);
        double radiusKm = num(r.body, "radius", 300) / 1000.0;
        JsonArray result = new JsonArray();
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return ok(wrap("addresses", result));
        }
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonElement e : streets) {
            JsonObject s = e.getAsJsonObject();
            for (JsonElement he : s.getAsJsonArray("houses")) {
                JsonObject h = he.getAsJsonObject();
                candidates.add(address("house", str(s, "city", ""), str(s, "street", ""), str(h, "house", ""), "",
                        num(h, "lat", 0), num(h, "lon", 0)));
            }
        }
        for (JsonElement e : points) {
            JsonObject p = e.getAsJsonObject();
            candidates.add(address("point", str(p, "city", ""), str(p, "street", ""), str(p, "house", ""),
                    str(p, "point", ""), num(p, "lat", 0), num(p, "lon", 0)));
        }
        candidates.sort(Comparator.comparingDouble(a -> distanceKm(lat, lon, num(a, "lat", 0), num(a, "lon", 0))));
        for (JsonObject a : candidates) {
            if (result.size() < 20 && distanceKm(lat, lon, num(a, "lat", 0), num(a, "lon", 0)) <= radiusKm) {
                result.add(a);
            }
        }
        if (result.size() == 0) {
            for (JsonObject a : candidates) {
                if ("house".equals(str(a, "kind", "")) && distanceKm(lat, lon, num(a, "lat", 0), num(a, "lon", 0)) <= 1.5) {
                    result.add(a);
                    break;
                }
            }
        }
        return ok(wrap("addresses", result));
    }

    /** calc_order_cost: max(min_cost, boarding + per_km * route km + requirement extras) of the crew group. */
    private static JsonObject calcOrderCost(Request r) {
        JsonObject body = r.body;
        JsonArray addresses = body.getAsJsonArray("addresses");
        double km = routeKm(normalizeAddresses(addresses));
        double cost = cost((int) lng(body, "crew_group", 0), longs(body.getAsJsonArray("requirements")), km);
        JsonObject data = new JsonObject();
        data.addProperty("cost", cost);
        data.addProperty("distance", round2(km));
        return ok(data);
    }

    /** create_order: keeps the order (state "new") and answers data.order_id. */
    private static JsonObject createOrder(Request r) {
        Client client = signedIn(r);
        if (client == null) {
            return error(1, "not signed in");
        }
        JsonArray addresses = normalizeAddresses(r.body.getAsJsonArray("addresses"));
        boolean anyAddress = false;
        for (JsonElement e : addresses) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "address", "").isEmpty() || num(a, "lat", 0) != 0) {
                anyAddress = true;
            }
        }
        if (!anyAddress) {
            return error(8, "the order needs a source address");
        }
        Order order = new Order(nextOrderId++, client.phone, r.header("X-TM-Key"), r.body.deepCopy(), addresses);
        orders.put(order.id, order);
        lastOrderId = order.id;
        StubSupport.log(NAME, "create_order: order " + order.id + " for +" + client.phone + ", cost "
                + order.estimatedCost + ", " + round2(order.routeKm) + " km");
        return ok(wrap("order_id", new JsonPrimitive(order.id)));
    }

    /** set_crew {order_id, crew_id}: the crew the driver stand-in assigns next (0 = any). */
    private static JsonObject setCrew(Request r) {
        Order order = ownOrder(r, lng(r.body, "order_id", 0));
        if (order == null) {
            return error(1, "order not found");
        }
        if (!isWaiting(order.state)) {
            return error(2, "the order already has a crew or is closed");
        }
        int crewId = (int) lng(r.body, "crew_id", 0);
        if (crewId != 0) {
            Crew crew = crew(crewId);
            if (crew == null || crew.orderId != null) {
                return error(3, "crew not available");
            }
        }
        order.requestedCrewId = crewId;
        return ok();
    }

    /** cancel_order {order_id}: state "aborted", the crew is released. */
    private static JsonObject cancelOrder(Request r) {
        Order order = ownOrder(r, lng(r.body, "order_id", 0));
        if (order == null) {
            return error(1, "order not found");
        }
        if ("finished".equals(order.state) || "aborted".equals(order.state)) {
            return error(2, "the order is closed");
        }
        order.state = "aborted";
        order.abortReason = "client_cancel";
        release(order);
        return ok();
    }

    private static JsonObject getOrderState(Request r) {
        Order order = ownOrder(r, parseLong(r.q("order_id"), 0));
        if (order == null) {
            return error(1, "order not found");
        }
        return ok(order.toJson(true));
    }

    /** get_my_orders: the client's open orders (not finished, not aborted), newest first. */
    private static JsonObject getMyOrders(Request r) {
        Client client = signedIn(r);
        if (client == null) {
            return error(1, "not signed in");
        }
        List<Order> own = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.phone.equals(client.phone) && !"finished".equals(order.state) && !"aborted".equals(order.state)) {
                own.add(order);
            }
        }
        Collections.reverse(own);
        JsonArray list = new JsonArray();
        for (Order order : own) {
            list.add(order.toJson(false));
        }
        return ok(wrap("orders", list));
    }

    /** feed_back {rating, order_id, text, favourite_kind}: kept on the order; the kind marks the driver. */
    private static JsonObject feedBack(Request r) {
        Order order = ownOrder(r, lng(r.body, "order_id", 0));
        if (order == null) {
            return error(1, "order not found");
        }
        order.feedback = r.body.deepCopy();
        String kind = str(r.body, "favourite_kind", "usual");
        if (order.crew != null) {
            clients.get(order.phone).favourites.put(order.crew.id, kind);
        }
        return ok();
    }

    /** set_order_payment_details: kept on the order; its sums show in the order's bill. */
    private static JsonObject setOrderPaymentDetails(Request r) {
        Order order = ownOrder(r, lng(r.body, "order_id", 0));
        if (order == null) {
            return error(1, "order not found");
        }
        order.paymentDetails = r.body.deepCopy();
        return ok();
    }

    /** check_referral_code?referral_code: data.success when it is another client's code or a listed one. */
    private static JsonObject checkReferralCode(Request r) {
        Client client = signedIn(r);
        if (client == null) {
            return error(1, "not signed in");
        }
        String code = r.q("referral_code").trim().toUpperCase(Locale.ROOT);
        boolean valid = validReferralCodes.contains(code);
        for (Client other : clients.values()) {
            if (other != client && other.referralCode.equalsIgnoreCase(code)) {
                valid = true;
            }
        }
        if (valid) {
            client.inviteReferralCode = code;
        }
        return ok(wrap("success", new JsonPrimitive(valid)));
    }

    /** options {"options":{"language":"ru"}} with X-Application-Id. */
    private static JsonObject setOptions(Request r) {
        JsonObject o = r.body.getAsJsonObject("options");
        String language = o == null ? null : str(o, "language", null);
        if (language == null) {
            return error(1, "no options");
        }
        languages.put(r.header("X-Application-Id") == null ? "" : r.header("X-Application-Id"), language);
        return ok();
    }

    // =====================================================================================
    // Orders and the driver stand-in
    // =====================================================================================

    private static boolean isWaiting(String state) {
        return "new".equals(state) || "in_queue".equals(state) || "waiting_confirm".equals(state);
    }

    private static void advance(Order order) {
        switch (order.state) {
            case "new":
            case "in_queue":
            case "waiting_confirm":
                assignCrew(order);
                break;
            case "crew_assigned": {
                double[] source = firstPoint(order.addresses);
                if (source != null) {
                    order.crew.lat = source[0];
                    order.crew.lon = source[1];
                }
                order.state = "crew_at_place";
                break;
            }
            case "crew_at_place":
                order.state = "client_inside";
                break;
            case "client_inside":
            case "calc_completed":
            case "pay_type_defined": {
                double[] last = lastPoint(order.addresses);
                if (last != null && order.crew != null) {
                    order.crew.lat = last[0];
                    order.crew.lon = last[1];
                }
                order.state = "finished";
                Client client = clients.get(order.phone);
                JsonObject bill = order.bill();
                client.bonusBalance = Math.max(0, client.bonusBalance - num(bill, "bonus_sum", 0));
                release(order);
                break;
            }
            default:
                break;
        }
    }

    /** Assigns the chosen crew, or the nearest free crew that fits; the order stays "new" if none. */
    private static void assignCrew(Order order) {
        Crew chosen = null;
        if (order.requestedCrewId != 0) {
            Crew c = crew(order.requestedCrewId);
            if (c != null && c.orderId == null) {
                chosen = c;
            }
        }
        if (chosen == null) {
            double[] source = firstPoint(order.addresses);
            double best = Double.MAX_VALUE;
            Client client = clients.get(order.phone);
            for (Crew c : companyCrews(order.tmKey)) {
                if (c.orderId != null || (order.crewGroup > 0 && c.group != order.crewGroup)
                        || !c.requirements.containsAll(order.requirements)
                        || (client != null && "black".equals(client.favourites.get(c.id)))) {
                    continue;
                }
                double d = source == null ? c.id : distanceKm(source[0], source[1], c.lat, c.lon);
                if (source != null && d > CITY_KM) {
                    continue;
                }
                if (d < best) {
                    best = d;
                    chosen = c;
                }
            }
        }
        if (chosen == null) {
            return;
        }
        chosen.orderId = order.id;
        order.crew = chosen;
        order.state = "crew_assigned";
    }

    private static void release(Order order) {
        if (order.crew != null && Long.valueOf(order.id).equals(order.crew.orderId)) {
            order.crew.orderId = null;
        }
    }

    private static Order ownOrder(Request r, long orderId) {
        Client client = signedIn(r);
        Order order = orders.get(orderId);
        if (client == null || order == null || !order.phone.equals(client.phone)) {
            return null;
        }
        return order;
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private static Client client(String phone) {
        Client client = clients.get(phone);
        if (client == null) {
            client = new Client(phone);
            clients.put(phone, client);
        }
        return client;
    }

    private static Client signedIn(Request r) {
        String phone = tokens.get(r.header("X-Auth"));
        return phone == null ? null : client(phone);
    }

    private static String issueToken(String phone, String applicationId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, phone);
        client(phone).lastToken = token;
        StubSupport.log(NAME, "signed in +" + phone + " (application " + applicationId + ")");
        return token;
    }

    private static Crew crew(int id) {
        for (Crew c : crews) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Crews of the company with this tm key; all crews for a missing or unknown key. */
    private static List<Crew> companyCrews(String tmKey) {
        List<Crew> result = new ArrayList<>();
        boolean known = false;
        for (Crew c : crews) {
            if (c.tmKey.equals(tmKey)) {
                known = true;
                result.add(c);
            }
        }
        return known ? result : new ArrayList<>(crews);
    }

    private static JsonArray publicCrewGroups() {
        JsonArray list = new JsonArray();
        for (JsonElement e : crewGroups) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.remove("tariff");
            list.add(g);
        }
        return list;
    }

    private static JsonArray publicRequirements() {
        JsonArray list = new JsonArray();
        for (JsonElement e : requirements) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.remove("extra_cost");
            list.add(p);
        }
        return list;
    }

    static double cost(int groupId, List<Long> reqs, double km) {
        JsonObject g = crewGroups.get(0).getAsJsonObject();
        for (JsonElement e : crewGroups) {
            if (e.getAsJsonObject().get("id").getAsInt() == groupId) {
                g = e.getAsJsonObject();
            }
        }
        JsonObject tariff = g.getAsJsonObject("tariff");
        double cost = num(tariff, "boarding", 0) + num(tariff, "per_km", 0) * km;
        for (JsonElement e : requirements) {
            JsonObject p = e.getAsJsonObject();
            if (reqs.contains(p.get("id").getAsLong())) {
                cost += num(p, "extra_cost", 0);
            }
        }
        return Math.round(Math.max(num(g, "min_cost", 0), cost));
    }

    /** Addresses as [{address, lat, lon}], missing fields filled. */
    private static JsonArray normalizeAddresses(JsonArray addresses) {
        JsonArray result = new JsonArray();
        if (addresses == null) {
            return result;
        }
        for (JsonElement e : addresses) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject();
            JsonObject n = new JsonObject();
            n.addProperty("address", str(a, "address", ""));
            n.addProperty("lat", num(a, "lat", 0));
            n.addProperty("lon", num(a, "lon", 0));
            result.add(n);
        }
        return result;
    }

    private static double routeKm(JsonArray addresses) {
        double km = 0;
        double[] previous = null;
        for (JsonElement e : addresses) {
            JsonObject a = e.getAsJsonObject();
            double lat = num(a, "lat", 0);
            double lon = num(a, "lon", 0);
            if (lat == 0 && lon == 0) {
                continue;
            }
            if (previous != null) {
                km += distanceKm(previous[0], previous[1], lat, lon);
            }
            previous = new double[]{lat, lon};
        }
        return km;
    }

    private static double[] firstPoint(JsonArray addresses) {
        if (addresses != null) {
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject();
                if (num(a, "lat", 0) != 0 || num(a, "lon", 0) != 0) {
                    return new double[]{num(a, "lat", 0), num(a, "lon", 0)};
                }
            }
        }
        return null;
    }

    private static double[] lastPoint(JsonArray addresses) {
        double[] last = null;
        if (addresses != null) {
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject();
                if (num(a, "lat", 0) != 0 || num(a, "lon", 0) != 0) {
                    last = new double[]{num(a, "lat", 0), num(a, "lon", 0)};
                }
            }
        }
        return last;
    }

    private static boolean matches(String name, String query) {
        String target = name.toLowerCase(Locale.ROOT);
        String q = query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) {
            return false;
        }
        for (String word : q.split("[\\s,.]+")) {
            if (!word.isEmpty() && !target.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject address(String kind, String city, String street, String house, String point, double lat, double lon) {
        JsonObject a = new JsonObject();
        a.addProperty("kind", kind);
        a.addProperty("city", city);
        a.addProperty("street", street);
        a.addProperty("house", house);
        a.addProperty("point", point);
        a.addProperty("lat", lat);
        a.addProperty("lon", lon);
        return a;
    }

    private static String carPhoto(Crew crew, int width, int height) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(230, 230, 230));
            g.fillRect(0, 0, width, height);
            g.setColor(colour(crew.color));
            g.fillRoundRect(width / 8, height / 3, width * 3 / 4, height / 3, width / 8, height / 8);
            g.setColor(Color.DARK_GRAY);
            g.fillOval(width / 4 - width / 16, height * 2 / 3 - height / 16, width / 8, height / 8);
            g.fillOval(width * 3 / 4 - width / 16, height * 2 / 3 - height / 16, width / 8, height / 8);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static Color colour(String name) {
        switch (name == null ? "" : name.toLowerCase(Locale.ROOT)) {
            case "white": return Color.WHITE;
            case "black": return Color.BLACK;
            case "yellow": return Color.YELLOW;
            case "blue": return Color.BLUE;
            case "grey":
            case "gray": return Color.GRAY;
            case "silver": return Color.LIGHT_GRAY;
            default: return Color.ORANGE;
        }
    }

    private static Date now() {
        return new Date(System.currentTimeMillis() + clockOffsetMillis);
    }

    static String formatTime(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null || s.trim().isEmpty() ? fallback : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean parseBool(String s, boolean fallback) {
        return s == null || s.isEmpty() ? fallback : Boolean.parseBoolean(s.trim());
    }

    private static List<Long> longs(JsonArray array) {
        List<Long> result = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                try {
                    result.add(e.getAsLong());
                } catch (RuntimeException ignored) {
                    // not a number
                }
            }
        }
        return result;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    private static JsonObject ok() {
        return ok(new JsonObject());
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("descr", "OK");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject error(int code, String descr) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("descr", descr);
        return reply;
    }

    private static JsonObject withTimestamp(JsonObject reply, long timestamp) {
        reply.addProperty("timestamp", timestamp);
        return reply;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // =====================================================================================
    // Model
    // =====================================================================================

    private static final class Request {
        final String endpoint;
        final String method;
        final Map<String, String> query;
        final JsonObject body;
        final Headers headers;

        Request(String endpoint, String method, Map<String, String> query, JsonObject body, Headers headers) {
            this.endpoint = endpoint;
            this.method = method;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        String header(String name) {
            return headers.getFirst(name);
        }
    }

    private static final class Received {
        final String method;
        final JsonObject json = new JsonObject();

        Received(Request r) {
            method = r.method;
            json.addProperty("endpoint", r.endpoint);
            json.addProperty("method", r.method);
            JsonObject q = new JsonObject();
            for (Map.Entry<String, String> e : r.query.entrySet()) {
                q.addProperty(e.getKey(), e.getValue());
            }
            json.add("query", q);
            json.add("body", r.body.deepCopy());
            JsonObject h = new JsonObject();
            for (String name : new String[]{"X-Auth", "X-TM-Key", "X-Application-Id", "X-Group-Key", "X-Platform-Id", "User-Agent"}) {
                if (r.header(name) != null) {
                    h.addProperty(name, r.header(name));
                }
            }
            json.add("headers", h);
        }
    }

    private static final class Client {
        final String phone;
        String name = "";
        String lastToken;
        double bonusBalance;
        double balance;
        final String referralCode;
        String inviteReferralCode = "";
        /** crew id -> "favourite" / "black" / "usual", from feed_back. */
        final Map<Integer, String> favourites = new HashMap<>();

        Client(String phone) {
            this.phone = phone;
            this.bonusBalance = num(clientDefaults, "bonus_balance", 0);
            this.balance = num(clientDefaults, "balance", 0);
            this.referralCode = "TX" + (phone.length() > 4 ? phone.substring(phone.length() - 4) : phone);
        }
    }

    private static final class Crew {
        final int id;
        final String tmKey;
        final int group;
        final Set<Long> requirements = new HashSet<>();
        double lat;
        double lon;
        final JsonObject data;
        final String color;
        /** The order the crew is on, or null when free. */
        Long orderId;

        Crew(JsonObject o) {
            data = o;
            id = o.get("crew_id").getAsInt();
            tmKey = str(o, "tm_key", "");
            group = (int) lng(o, "crew_group", 0);
            requirements.addAll(longs(o.getAsJsonArray("requirements")));
            lat = num(o, "lat", 0);
            lon = num(o, "lon", 0);
            color = str(o, "car_color", "");
        }

        JsonObject info(Client client) {
            JsonObject c = new JsonObject();
            c.addProperty("crew_id", id);
            c.addProperty("car_mark", str(data, "car_mark", ""));
            c.addProperty("car_model", str(data, "car_model", ""));
            c.addProperty("car_color", color);
            c.addProperty("car_number", str(data, "car_number", ""));
            c.addProperty("driver_phone", str(data, "driver_phone", ""));
            c.addProperty("lat", lat);
            c.addProperty("lon", lon);
            c.addProperty("rating", num(data, "rating", 0));
            String kind = client == null ? null : client.favourites.get(id);
            c.addProperty("favourite_kind", kind == null ? "usual" : kind);
            return c;
        }
    }

    private static final class Order {
        final long id;
        final String phone;
        final String tmKey;
        final JsonObject request;
        final JsonArray addresses;
        final String createTime;
        final String sourceTime;
        final boolean prior;
        final int crewGroup;
        final List<Long> requirements;
        final double routeKm;
        final double estimatedCost;
        int requestedCrewId;
        Crew crew;
        String state = "new";
        String abortReason = "";
        JsonObject feedback;
        JsonObject paymentDetails;

        Order(long id, String phone, String tmKey, JsonObject request, JsonArray addresses) {
            this.id = id;
            this.phone = phone;
            this.tmKey = tmKey == null ? "" : tmKey;
            this.request = request;
            this.addresses = addresses;
            this.createTime = formatTime(now());
            this.prior = !bool(request, "source_time_is_now", true);
            String requested = str(request, "source_time", "");
            this.sourceTime = prior && !requested.isEmpty() ? requested : createTime;
            this.crewGroup = (int) lng(request, "crew_group", 0);
            this.requirements = longs(request.getAsJsonArray("requirements"));
            this.routeKm = routeKm(addresses);
            this.estimatedCost = cost(crewGroup, requirements, routeKm);
            this.requestedCrewId = (int) lng(request, "crew_id", 0);
        }

        /**
         * The bill: total_price, the split (bonus_sum, bank_card_sum, cashless_sum, cash_sum),
         * which parts are used (client_use_bonus, client_use_bank_card, cashless), trip_time (s) and
         * trip_distance (km). Payment details sent by the app override the split.
         */
        JsonObject bill() {
            boolean useBonus = bool(request, "client_use_bonus", false);
            boolean useCard = bool(request, "client_use_bank_card", false);
            boolean useCashless = bool(request, "cashless", false);
            Client client = clients.get(phone);
            double total = estimatedCost;
            double bonus = 0;
            if (useBonus && client != null) {
                bonus = Math.min(client.bonusBalance, total);
                if (bool(clientDefaults, "use_max_bonus_sum", false)) {
                    bonus = Math.min(bonus, num(clientDefaults, "max_bonus_sum", bonus));
                }
            }
            double rest = total - bonus;
            double card = useCard ? rest : 0;
            double cashless = !useCard && useCashless ? rest : 0;
            double cash = !useCard && !useCashless ? rest : 0;
            if (paymentDetails != null) {
                bonus = num(paymentDetails, "bonus_sum", bonus);
                card = num(paymentDetails, "bank_card_sum", card);
                cashless = num(paymentDetails, "cashless_sum", cashless);
                cash = num(paymentDetails, "cash_sum", cash);
                useBonus = bool(paymentDetails, "client_use_bonus", useBonus);
                useCard = bool(paymentDetails, "client_use_bank_card", useCard);
                useCashless = bool(paymentDetails, "cashless", useCashless);
            }
            JsonObject bill = new JsonObject();
            bill.addProperty("total_price", total);
            bill.addProperty("cash_sum", cash);
            bill.addProperty("cashless_sum", cashless);
            bill.addProperty("bank_card_sum", card);
            bill.addProperty("bonus_sum", bonus);
            bill.addProperty("cashless", useCashless);
            bill.addProperty("client_use_bonus", useBonus);
            bill.addProperty("client_use_bank_card", useCard);
            bill.addProperty("trip_time", Math.max(60L, Math.round(routeKm / SPEED_KMH * 3600)));
            bill.addProperty("trip_distance", round2(routeKm));
            return bill;
        }

        JsonObject toJson(boolean withPaymentFlags) {
            JsonObject o = new JsonObject();
            o.addProperty("order_id", id);
            o.addProperty("source_time", sourceTime);
            o.addProperty("create_time", createTime);
            o.addProperty("is_prior", prior);
            o.add("addresses", addresses.deepCopy());
            o.addProperty("crew_group", crewGroup);
            o.addProperty("comment", str(request, "comment", ""));
            o.addProperty("state", state);
            o.addProperty("abort_reason", abortReason);
            if (crew != null) {
                o.add("crew_info", crew.info(clients.get(phone)));
            }
            o.add("bill", bill());
            JsonObject autoPayment = request.getAsJsonObject("auto_payment");
            if (autoPayment != null && "finished".equals(state)) {
                JsonObject ap = new JsonObject();
                ap.addProperty("status", PaymentGateStub.isPaid() ? "success" : "failed");
                o.add("auto_payment", ap);
            }
            o.addProperty("prior_to_current_before_minutes", 30);
            if (withPaymentFlags) {
                o.addProperty("client_use_bonus", bool(paymentDetails != null ? paymentDetails : request, "client_use_bonus", false));
                o.addProperty("client_use_bank_card", bool(paymentDetails != null ? paymentDetails : request, "client_use_bank_card", false));
            }
            o.addProperty("cashless", bool(paymentDetails != null ? paymentDetails : request, "cashless", false));
            JsonArray reqs = new JsonArray();
            for (Long requirementId : requirements) {
                reqs.add(requirementId);
            }
            o.add("requirements", reqs);
            if (feedback != null) {
                o.add("feedback", feedback.deepCopy());
            }
            if (paymentDetails != null) {
                o.add("payment_details", paymentDetails.deepCopy());
            }
            return o;
        }
    }
}
