// Stand-in for the payment gate at R.string.paymentServer (the app's api/payment/PaymentClient,
// JSON:API style: authorization, cards, payments/order, settings/agreement). A billing stand-in:
// it keeps cards and payments but answers every card authorization and payment as not paid,
// unless a test's own call sets it paid (setPaid(true)). Not part of the app.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import static stubs.server.StubSupport.digits;
import static stubs.server.StubSupport.str;

/**
 * A small payment gate over plain HTTP on 127.0.0.1:{@link #PORT}. Card authorization asks for a
 * confirmation code (printed to the log, see {@link #authorizationCode(String)}); the card is bound
 * (authorized), and a payment succeeds, only if {@link #setPaid(boolean)} was true when the
 * authorization or the payment was made, and a payment keeps that status. A request with no card
 * data is completed on the gate's web form (authorization/{id}/form), decided when the form is
 * submitted. Nothing but that call changes it; {@link #reset()} puts it back to not paid.
 */
public final class PaymentGateStub {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;

    private static final String NAME = "payment";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static ExecutorService executor;

    private static boolean paid;
    private static final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private static final Map<String, Authorization> authorizations = new LinkedHashMap<>();
    private static final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private static final List<JsonObject> received = new ArrayList<>();
    private static long nextId;
    private static String lastAuthorizationCode;
    private static String agreement;

    static {
        reset();
    }

    private PaymentGateStub() {
    }

    // ---- life cycle ----

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            executor = StubSupport.daemonPool("stand-in-payment");
            server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            server.createContext("/", PaymentGateStub::handle);
            server.setExecutor(executor);
            server.start();
            StubSupport.log(NAME, "listening on http://" + HOST + ":" + PORT + "/ (answers not paid until setPaid(true))");
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in payment gate could not start", e);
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

    /** Forgets cards, authorizations, payments and requests, and sets it back to not paid. */
    public static void reset() {
        synchronized (LOCK) {
            paid = false;
            cards.clear();
            authorizations.clear();
            payments.clear();
            received.clear();
            nextId = 1;
            lastAuthorizationCode = null;
            agreement = StubSupport.str(StubSupport.loadJson("client.json"), "payment_agreement", "");
        }
    }

    // ---- test hooks ----

    /** The only switch: true makes the card authorizations and payments made after it answer as paid. */
    public static void setPaid(boolean value) {
        synchronized (LOCK) {
            paid = value;
        }
        StubSupport.log(NAME, "paid = " + value);
    }

    public static boolean isPaid() {
        synchronized (LOCK) {
            return paid;
        }
    }

    /** The confirmation code of a card authorization (its id is the "authorizations" id), or null. */
    public static String authorizationCode(String authorizationId) {
        synchronized (LOCK) {
            Authorization a = authorizations.get(authorizationId);
            return a == null ? null : a.code;
        }
    }

    public static String lastAuthorizationCode() {
        synchronized (LOCK) {
            return lastAuthorizationCode;
        }
    }

    /** The kept cards (copies of their "data" objects). */
    public static List<JsonObject> cards() {
        synchronized (LOCK) {
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject c : cards.values()) {
                result.add(c.deepCopy());
            }
            return result;
        }
    }

    /** The kept payments as served (copies). */
    public static List<JsonObject> payments() {
        synchronized (LOCK) {
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject p : payments.values()) {
                result.add(paymentReply(p));
            }
            return result;
        }
    }

    /** Every request received: {"method", "path", "query":{...}, "body":{...}, "headers":{...}}. */
    public static List<JsonObject> requests() {
        synchronized (LOCK) {
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject r : received) {
                result.add(r.deepCopy());
            }
            return result;
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = StubSupport.query(exchange);
            String text = StubSupport.bodyText(exchange);
            JsonObject body = StubSupport.jsonBody(text);
            String[] p = path.replaceAll("^/+|/+$", "").split("/");
            Reply reply;
            synchronized (LOCK) {
                received.add(record(exchange, method, path, query, body));
                reply = dispatch(method, p, query, body, text);
            }
            StubSupport.log(NAME, method + " " + path + (query.isEmpty() ? "" : " " + query)
                    + (body.size() == 0 ? "" : " " + body) + " -> " + reply.status);
            if (reply.html != null) {
                StubSupport.send(exchange, reply.status, "text/html; charset=utf-8", reply.html);
            } else {
                StubSupport.send(exchange, reply.status, reply.body);
            }
        } catch (Throwable t) {
            StubSupport.log(NAME, "failed: " + t);
            StubSupport.send(exchange, 500, errors(500, String.valueOf(t)));
        }
    }

    private static Reply dispatch(String method, String[] p, Map<String, String> query, JsonObject body, String text) {
        // POST authorization
        if ("POST".equals(method) && p.length == 1 && "authorization".equals(p[0])) {
            return startAuthorization(body);
        }
        // POST authorization/{id}/finish/code
        if ("POST".equals(method) && p.length == 4 && "authorization".equals(p[0]) && "finish".equals(p[2])) {
            return finishAuthorization(p[1], body);
        }
        // GET authorization/{id}/form (the web form page) and POST authorization/{id}/form (its submit)
        if (p.length == 3 && "authorization".equals(p[0]) && "form".equals(p[2])) {
            return "POST".equals(method) ? submitWebForm(p[1], StubSupport.form(text)) : webFormPage(p[1]);
        }
        // GET cards?taxi_id&phone
        if ("GET".equals(method) && p.length == 1 && "cards".equals(p[0])) {
            return listCards(query);
        }
        // DELETE cards/{id}
        if ("DELETE".equals(method) && p.length == 2 && "cards".equals(p[0])) {
            JsonObject removed = cards.remove(p[1]);
            if (removed == null) {
                return new Reply(404, errors(404, "card not found"));
            }
            JsonObject reply = new JsonObject();
            JsonObject meta = new JsonObject();
            meta.addProperty("deleted", p[1]);
            reply.add("meta", meta);
            return new Reply(200, reply);
        }
        // POST cards/{id}/payments/order and cards/{id}/payments/order/check
        if ("POST".equals(method) && (p.length == 4 || p.length == 5) && "cards".equals(p[0]) && "payments".equals(p[2])) {
            return createPayment(p[1], body, p.length == 5);
        }
        // GET payments/order/{id}
        if ("GET".equals(method) && p.length == 3 && "payments".equals(p[0])) {
            JsonObject payment = payments.get(p[2]);
            return payment == null ? new Reply(404, errors(404, "payment not found")) : new Reply(200, paymentReply(payment));
        }
        // POST payments/order/{id}/confirm
        if ("POST".equals(method) && p.length == 4 && "payments".equals(p[0]) && "confirm".equals(p[3])) {
            JsonObject payment = payments.get(p[2]);
            if (payment == null) {
                return new Reply(404, errors(404, "payment not found"));
            }
            JsonObject meta = body.getAsJsonObject("meta");
            payment.addProperty("confirm_code", meta == null ? "" : str(meta, "confirm_code", ""));
            return new Reply(200, paymentReply(payment));
        }
        // GET payments/order?order_id
        if ("GET".equals(method) && p.length == 2 && "payments".equals(p[0])) {
            String orderId = query.get("order_id");
            JsonObject found = null;
            for (JsonObject payment : payments.values()) {
                if (orderId != null && orderId.equals(str(payment, "order_id", null)) && !payment.get("check").getAsBoolean()) {
                    found = payment;
                }
            }
            return found == null ? new Reply(404, errors(404, "no payment for this order")) : new Reply(200, paymentReply(found));
        }
        // GET settings/agreement?type&taxi_id
        if ("GET".equals(method) && p.length == 2 && "settings".equals(p[0]) && "agreement".equals(p[1])) {
            JsonObject reply = new JsonObject();
            JsonObject meta = new JsonObject();
            meta.addProperty("text", agreement);
            reply.add("meta", meta);
            return new Reply(200, reply);
        }
        return new Reply(404, errors(404, "unknown " + method + " " + String.join("/", p)));
    }

    /**
     * Keeps the card (not authorized) and asks for a confirmation code; with no card data at all
     * the card is to be entered on the gate's own web form (confirmation "web_form").
     */
    private static Reply startAuthorization(JsonObject body) {
        JsonObject attributes = attributes(body);
        String number = digits(str(attributes, "card_number", ""));
        if (number.isEmpty()) {
            Authorization authorization = new Authorization("auth-" + (nextId++), null, null);
            authorization.owner = attributes;
            authorizations.put(authorization.id, authorization);
            return new Reply(201, authorizationReply(authorization.id, "web_form",
                    "http://" + HOST + ":" + PORT + "/authorization/" + authorization.id + "/form"));
        }
        if (number.length() < 12 || number.length() > 19) {
            return new Reply(422, errors(422, "card_number is not a card number"));
        }
        String cardId = keepCard(number, attributes);

        Authorization authorization = new Authorization("auth-" + (nextId++), cardId,
                String.format(Locale.US, "%06d", RANDOM.nextInt(1000000)));
        authorizations.put(authorization.id, authorization);
        lastAuthorizationCode = authorization.code;
        StubSupport.log(NAME, "authorization " + authorization.id + " for card " + cards.get(cardId).getAsJsonObject("attributes").get("number").getAsString()
                + ": confirmation code " + authorization.code);
        return new Reply(201, authorizationReply(authorization.id, "code", ""));
    }

    private static JsonObject authorizationReply(String id, String confirmation, String path) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "authorizations");
        data.addProperty("id", id);
        JsonObject a = new JsonObject();
        a.addProperty("confirmation", confirmation);
        a.addProperty("authorization_path", path);
        data.add("attributes", a);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static Reply webFormPage(String id) {
        if (!authorizations.containsKey(id) || authorizations.get(id).owner == null) {
            return new Reply(404, "<html><body>No such card binding</body></html>");
        }
        return new Reply(200, "<html><body><form method=\"post\" action=\"/authorization/" + id + "/form\">"
                + "<input name=\"card_number\"><input name=\"card_holder\"><input name=\"card_expiry\">"
                + "<input name=\"card_cvv\" type=\"password\"><button type=\"submit\">Bind the card</button>"
                + "</form></body></html>");
    }

    /** The web form's submit: the card is bound (authorized) only while paid is set, otherwise it is refused (402). */
    private static Reply submitWebForm(String id, Map<String, String> form) {
        Authorization authorization = authorizations.get(id);
        if (authorization == null || authorization.owner == null) {
            return new Reply(404, "<html><body>No such card binding</body></html>");
        }
        String number = digits(form.get("card_number"));
        if (number.length() < 12 || number.length() > 19) {
            return new Reply(422, "<html><body>Not a card number</body></html>");
        }
        authorizations.remove(id);
        if (!paid) {
            return new Reply(402, "<html><body>Card not bound: not paid (stand-in payment gate)</body></html>");
        }
        cards.get(keepCard(number, authorization.owner)).getAsJsonObject("attributes").addProperty("authorized", true);
        return new Reply(200, "<html><body>Card bound</body></html>");
    }

    /** Keeps a card (not authorized) for the owner, taxi and phone of the request; gives its id. */
    private static String keepCard(String number, JsonObject attributes) {
        String cardId = "card-" + (nextId++);
        JsonObject card = new JsonObject();
        card.addProperty("type", "cards");
        card.addProperty("id", cardId);
        JsonObject cardAttributes = new JsonObject();
        cardAttributes.addProperty("number", number.substring(0, 4) + repeat('X', number.length() - 8) + number.substring(number.length() - 4));
        cardAttributes.addProperty("brand", brand(number));
        cardAttributes.addProperty("authorized", false);
        cardAttributes.addProperty("payment_system", "stand-in");
        card.add("attributes", cardAttributes);
        card.addProperty("owner_id", str(attributes, "owner_id", ""));
        card.addProperty("taxi_id", str(attributes, "taxi_id", ""));
        card.addProperty("phone", digits(str(attributes, "phone", "")));
        cards.put(cardId, card);
        return cardId;
    }

    /** Checks the code; the card is bound (authorized) only if paid was set when the authorization was made, otherwise it fails (402) and the card is dropped. */
    private static Reply finishAuthorization(String id, JsonObject body) {
        Authorization authorization = authorizations.get(id);
        if (authorization == null || authorization.code == null) {
            return new Reply(404, errors(404, "authorization not found"));
        }
        String code = str(attributes(body), "confirm_code", "");
        if (!authorization.code.equals(code.trim())) {
            return new Reply(422, errors(422, "wrong confirmation code"));
        }
        JsonObject card = cards.get(authorization.cardId);
        if (card == null) {
            return new Reply(404, errors(404, "card not found"));
        }
        authorizations.remove(id);
        if (!authorization.paid) {
            cards.remove(authorization.cardId);
            return new Reply(402, errors(402, "card authorization not paid (stand-in payment gate)"));
        }
        card.getAsJsonObject("attributes").addProperty("authorized", true);
        JsonObject reply = new JsonObject();
        reply.add("data", publicCard(card));
        return new Reply(200, reply);
    }

    private static Reply listCards(Map<String, String> query) {
        String taxiId = query.get("taxi_id");
        String phone = digits(query.get("phone"));
        JsonArray list = new JsonArray();
        for (JsonObject card : cards.values()) {
            boolean taxiMatches = taxiId == null || taxiId.isEmpty() || taxiId.equals(str(card, "taxi_id", ""));
            boolean phoneMatches = phone.isEmpty() || str(card, "phone", "").isEmpty() || phone.equals(str(card, "phone", ""));
            if (taxiMatches && phoneMatches) {
                list.add(publicCard(card));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        return new Reply(200, reply);
    }

    private static Reply createPayment(String cardId, JsonObject body, boolean check) {
        JsonObject attributes = attributes(body);
        JsonObject payment = new JsonObject();
        payment.addProperty("id", "pay-" + (nextId++));
        payment.addProperty("card_id", cardId);
        payment.addProperty("amount", str(attributes, "amount", "0"));
        payment.addProperty("currency", str(attributes, "currency", "RUB"));
        payment.addProperty("description", str(attributes, "description", ""));
        payment.addProperty("order_id", str(attributes, "order_id", null));
        payment.addProperty("created", TaxiServerStub.formatTime(new Date()));
        payment.addProperty("check", check);
        payment.addProperty("paid", paid);
        payments.put(payment.get("id").getAsString(), payment);
        return new Reply(201, paymentReply(payment));
    }

    /** The payment as served: status "success" if paid was set when it was made, otherwise "failed" (not paid). */
    private static JsonObject paymentReply(JsonObject payment) {
        boolean success = payment.get("paid").getAsBoolean();
        JsonObject attributes = new JsonObject();
        attributes.add("amount", payment.get("amount"));
        attributes.add("card_id", payment.get("card_id"));
        attributes.addProperty("comission", "0");
        attributes.add("currency", payment.get("currency"));
        attributes.add("description", payment.get("description"));
        JsonElement orderId = payment.get("order_id");
        attributes.add("order_id", orderId == null ? JsonNull.INSTANCE : orderId);
        attributes.addProperty("status", success ? "success" : "failed");
        if (success) {
            attributes.add("failed_reason", JsonNull.INSTANCE);
        } else {
            attributes.addProperty("failed_reason", "not paid (stand-in payment gate)");
        }
        attributes.add("created", payment.get("created"));
        attributes.add("finished", payment.get("created"));
        JsonObject data = new JsonObject();
        data.addProperty("type", "order_payments");
        data.add("id", payment.get("id"));
        data.add("attributes", attributes);
        JsonObject meta = new JsonObject();
        meta.add("confirmation", JsonNull.INSTANCE);
        meta.add("confirmation_path", JsonNull.INSTANCE);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("meta", meta);
        return reply;
    }

    private static JsonObject publicCard(JsonObject card) {
        JsonObject c = new JsonObject();
        c.add("type", card.get("type"));
        c.add("id", card.get("id"));
        c.add("attributes", card.getAsJsonObject("attributes").deepCopy());
        return c;
    }

    private static JsonObject attributes(JsonObject body) {
        JsonObject data = body.getAsJsonObject("data");
        JsonObject attributes = data == null ? null : data.getAsJsonObject("attributes");
        return attributes == null ? new JsonObject() : attributes;
    }

    private static JsonObject errors(int status, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("detail", detail);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject reply = new JsonObject();
        reply.add("errors", list);
        return reply;
    }

    private static JsonObject record(HttpExchange exchange, String method, String path, Map<String, String> query, JsonObject body) {
        JsonObject r = new JsonObject();
        r.addProperty("method", method);
        r.addProperty("path", path);
        JsonObject q = new JsonObject();
        for (Map.Entry<String, String> e : query.entrySet()) {
            q.addProperty(e.getKey(), e.getValue());
        }
        r.add("query", q);
        r.add("body", body.deepCopy());
        JsonObject h = new JsonObject();
        for (String name : new String[]{"X-Access-Token", "X-App-Type", "X-payment-gate-client"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                h.addProperty(name, value);
            }
        }
        r.add("headers", h);
        return r;
    }

    private static String brand(String number) {
        switch (number.charAt(0)) {
            case '4': return "visa";
            case '5': return "master_card";
            case '2': return "mir";
            default: return "card";
        }
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static final class Authorization {
        final String id;
        final String cardId;
        final String code;
        final boolean paid = PaymentGateStub.paid; // as set when it is made (a web form binding is decided on its submit)
        JsonObject owner; // set for a web form binding: the request's owner, taxi and phone

        Authorization(String id, String cardId, String code) {
            this.id = id;
            this.cardId = cardId;
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final JsonObject body;
        final String html;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
            this.html = null;
        }

        Reply(int status, String html) {
            this.status = status;
            this.body = null;
            this.html = html;
        }
    }
}
