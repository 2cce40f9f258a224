// Stand-in for the game's purchase server (not on this machine), on localhost at the port of the settings'
// check_purchase_url. It keeps the subscriptions it validated (by purchase token) and the purchases reported to it,
// and answers from them: IapVerifier's subscription query and validate (both need the session-token header) and
// IapReporter's report ({"result":true} once a signed report with a purchase token is kept).
package com.union.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseServer {
    private static final Map<String, String> subscriptions = new ConcurrentHashMap<>(); // purchase token -> subscription id
    private static final Map<String, String> reports = new ConcurrentHashMap<>(); // purchase token -> report
    private static HttpServer server;

    /** Serves on localhost:port; when the port is taken, the stand-in already started there serves. */
    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", PurchaseServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String session = exchange.getRequestHeaders().getFirst("X-SNB-SESSION-TOKEN");
        int code = 200;
        String answer;
        try {
            if (path.startsWith("/api/purchase/google/subscription/") && (session == null || session.isEmpty())) {
                code = 401;
                answer = "{\"error\":\"no session\"}";
            } else if (path.equals("/api/purchase/google/subscription/query")) {
                String query = exchange.getRequestURI().getQuery();
                JSONArray list = new JSONArray();
                for (String id : (query == null ? "" : query.replaceFirst("^subscription=", "")).split(",")) {
                    if (!id.isEmpty()) list.put(new JSONObject().put("subscriptionId", id).put("active", subscriptions.containsValue(id)));
                }
                answer = list.toString();
            } else if (path.equals("/api/purchase/google/subscription/validate")) {
                JSONObject body = new JSONObject(read(exchange));
                subscriptions.put(body.getString("purchaseToken"), body.getString("subscriptionId"));
                answer = "{\"result\":true}";
            } else if (path.equals("/api/purchase/google/report")) {
                JSONObject body = new JSONObject(read(exchange));
                boolean kept = !body.optString("purchaseToken").isEmpty() && !body.optString("md5").isEmpty();
                if (kept) reports.put(body.getString("purchaseToken"), body.toString());
                answer = "{\"result\":" + kept + "}";
            } else {
                code = 404;
                answer = "{\"error\":\"not found\"}";
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
