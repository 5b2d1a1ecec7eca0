/*
 * Stand-in for the publisher's backend and the game's resource server, which can't be had here.
 * One JDK HTTP server on 127.0.0.1:28080, the address the shipped config.json and SDKConfig.json
 * name. It serves the hot-update files under /res/ from stubs/standin/res, and answers each SDK
 * endpoint with JSON built from the posted form. Every request is kept in `received`; the public
 * settings change the answers (init tag and code, order and check codes, first pay, failing paths,
 * paths whose answer breaks off).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Backend {
    public static final int PORT = 28080;

    /** Item code -> {points, price in USD}. */
    private static final Map<String, String[]> CATALOGUE = Map.of(
            "gem_60", new String[]{"60", "0.99"},
            "gem_300", new String[]{"300", "4.99"});

    private static Backend running;

    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** Path prefixes answered with HTTP 500, e.g. "/mobile/" to take the primary init host down. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Path prefixes whose answer breaks off: the connection closes partway through the body. */
    public final Set<String> cut = ConcurrentHashMap.newKeySet();
    public volatile String initCode;
    public volatile String initTag;
    /** "9": pay through Google Play; "1000": open the web pay page; "1": refuse with a message. */
    public volatile String orderCode;
    /** "1": the purchase is confirmed; anything else: refused. */
    public volatile String checkCode;
    public volatile String firstPayOne;

    private final File root = new File("stubs/standin/res");
    private final AtomicInteger orderNumber = new AtomicInteger();

    private Backend() {
        reset();
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            Backend backend = new Backend();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", backend::handle);
            server.start();
            running = backend;
        }
        return running;
    }

    public void reset() {
        received.clear();
        failing.clear();
        cut.clear();
        initCode = "1000";
        initTag = "0";
        orderCode = "9";
        checkCode = "1";
        firstPayOne = "1";
    }

    /** The forms posted to paths ending with the suffix, oldest first. */
    public List<Map<String, String>> formsTo(String pathSuffix) {
        List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
        for (Received request : received) {
            if (request.path.endsWith(pathSuffix)) {
                forms.add(request.form);
            }
        }
        return forms;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        received.add(new Received(path, form));
        try {
            for (String prefix : failing) {
                if (path.startsWith(prefix)) {
                    send(exchange, 500, "down".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            for (String prefix : cut) {
                if (path.startsWith(prefix)) {
                    exchange.sendResponseHeaders(200, 64);
                    exchange.getResponseBody().write("{\"code\":".getBytes(StandardCharsets.UTF_8));
                    exchange.getResponseBody().flush();
                    // The server closes the connection of a handler that throws.
                    throw new IOException("answer to " + path + " cut off");
                }
            }
            if (path.startsWith("/res/")) {
                File file = new File(root, path.substring("/res/".length()));
                if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            JSONObject answer = new JSONObject();
            if (path.endsWith("/odc/initVersion.do")) {
                if (initCode != null) {
                    answer.put("code", initCode);
                }
                answer.put("tag", initTag);
            } else if (path.contains("/iapGc/") && path.endsWith("/init")) {
                order(form, answer, orderCode, "1000".equals(orderCode));
            } else if (path.contains("/iapGc/") && path.endsWith("/inapp/init.do")) {
                order(form, answer, "1000", false);
            } else if (path.contains("/iapGc/") && path.endsWith("/callback")) {
                check(form, answer);
            } else if (path.endsWith("/pay/payInfo.do")) {
                answer.put("code", "1000").put("first_pay_one", firstPayOne);
            } else if (path.endsWith(".do") || path.endsWith("/logininit")) {
                answer.put("code", "1000").put("msg", "ok");
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The order of the in-game pay ("9", "1000" with the pay page, or "1"); the pay page's own
     * order always carries the Google Play fields.
     */
    private void order(Map<String, String> form, JSONObject answer, String code, boolean payPage) throws JSONException {
        String[] item = CATALOGUE.get(form.get("icd"));
        if (item == null || "1".equals(code)) {
            answer.put("code", "1").put("msg", item == null ? "Unknown item " + form.get("icd") : "Purchases are closed");
            return;
        }
        String orderId = "LP" + orderNumber.incrementAndGet();
        answer.put("code", code);
        if (payPage) {
            answer.put("returnUrl", "http://127.0.0.1:" + PORT + "/cdn/pay/index.html?orderId=" + orderId);
        } else {
            answer.put("orderId", orderId).put("productId", form.get("icd")).put("lpoint", item[0]).put("usd", item[1]);
        }
    }

    private void check(Map<String, String> form, JSONObject answer) throws JSONException {
        JSONObject purchase = new JSONObject(form.getOrDefault("psdata", "{}"));
        String[] item = CATALOGUE.get(purchase.optString("productId"));
        if (item == null || !"1".equals(checkCode)) {
            answer.put("code", item == null ? "0" : checkCode).put("msg", "Purchase not confirmed");
            return;
        }
        answer.put("code", "1").put("amount", item[1]).put("lpOrderId", purchase.optString("obfuscatedAccountId"));
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static final class Received {
        public final String path;
        public final Map<String, String> form;

        Received(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }
    }
}
