// Stand-in for the servers the RenlaRix SDK talks to (none can be had here): its ad server and the
// LiveRamp and Fabrick id servers. One local HTTP server on this machine; start() points RenlaRixSettings at it.
// The ad server accepts any app key at init and serves the ad put for a format and placement (none put:
// no fill, 204); /renlarix/image is a blank 1x1 PNG. An id server gives each distinct request an id of
// its own, and the same id again for the same request. Every request is kept as "path?query ua=User-Agent".
package com.renlarix.standin;

import com.renlarix.sdk.RenlaRixSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServers {
    private static final byte[] BLANK_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private final HttpServer server;
    private final Map<String, String> ads = new ConcurrentHashMap<>();
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServers start() throws IOException {
        StandInServers servers = new StandInServers();
        RenlaRixSettings.setAdServerUrl(servers.url("/renlarix"));
        RenlaRixSettings.setLiveRampUrl(servers.url("/liveramp/id"));
        RenlaRixSettings.setFabrickUrl(servers.url("/fabrick/id"));
        return servers;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // format: "banner" (json {"html": ...}) or "native" (title, description, cta, sponsored, icon, image, video, click_url)
    public void putAd(String format, String placementId, String json) {
        ads.put(format + "/" + placementId, json);
    }

    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + query + " ua=" + exchange.getRequestHeaders().getFirst("User-Agent"));
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        byte[] body = new byte[0];
        switch (path) {
            case "/renlarix/init":
                status = params.getOrDefault("app_key", "").isBlank() ? 400 : 200;
                body = "{}".getBytes(StandardCharsets.UTF_8);
                break;
            case "/renlarix/ad":
                String ad = ads.get(params.get("format") + "/" + params.get("placement_id"));
                status = ad == null ? 204 : 200;
                body = ad == null ? body : ad.getBytes(StandardCharsets.UTF_8);
                break;
            case "/renlarix/image":
                body = BLANK_PNG;
                break;
            case "/liveramp/id":
            case "/fabrick/id":
                String id = ids.computeIfAbsent(path + "?" + query, request -> UUID.randomUUID().toString());
                body = ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
                break;
            default:
                status = 404;
        }
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
