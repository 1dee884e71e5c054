// Stand-in for the SDK's ad/analytics server (see README): a plain local HTTP server on loopback that answers
// the SDK's endpoints with JSON computed from the request and the data in stubs/server-data. Not the real service.
// This class does the HTTP side (routing, parameters, cookies, files, list pages); AdEndpoints computes the replies.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServer {

    static final String COOKIE = "vsid";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final AdEndpoints endpoints;
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, String> failures = new ConcurrentHashMap<>();
    private volatile boolean log;

    /** args[0] = port (default 8765), args[1] = data folder (default stubs/server-data). Runs until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server-data");
        AdServer server = start(port, dir);
        server.log = true;
        System.out.println("Stand-in ad server at " + server.baseUrl() + " (data " + dir.toAbsolutePath()
                + "); point the SDK at it with -Dvaldelix.api.base=" + server.baseUrl());
        Thread.currentThread().join();
    }

    /** Starts a server on loopback; port 0 picks a free one. */
    public static AdServer start(int port, Path dataDir) throws IOException {
        return new AdServer(port, dataDir);
    }

    private AdServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        endpoints = new AdEndpoints(dataDir, baseUrl());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The parameters of every request to that endpoint, in arrival order, with "_env" and "_cookie". */
    public List<Map<String, String>> received(String constantName) {
        List<Map<String, String>> list = received.get(constantName);
        if (list == null) return Collections.emptyList();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Makes one endpoint answer the given JSON (null restores the computed reply). */
    public void setFailure(String constantName, String jsonReply) {
        if (jsonReply == null) failures.remove(constantName);
        else failures.put(constantName, jsonReply);
    }

    /** false: A2 answers reward "0" and reward logins (RA1) are refused, whatever the data says. */
    public void setRewardUsable(boolean usable) {
        endpoints.setRewardUsable(usable);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/")) if (!s.isEmpty()) seg.add(s);
            int n = seg.size();
            if (n >= 2 && seg.get(0).equals("files")) {
                serveFile(ex, String.join("/", seg.subList(1, n)));
            } else if (n >= 2 && seg.get(n - 2).equals("page")) {
                Map<String, String> params = params(ex);
                String env = n >= 3 ? seg.get(n - 3) : "";
                send(ex, 200, "text/html; charset=utf-8", endpoints.page(seg.get(n - 1), env, params));
            } else if (n >= 1) {
                api(ex, seg.get(n - 1), n >= 2 ? seg.get(n - 2) : "");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", "{\"status\":false,\"error_code\":\"999999999\",\"kind\":\"server_error\",\"message\":\""
                    + String.valueOf(e).replace("\\", "/").replace("\"", "'") + "\"}");
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String constant, String env) throws IOException {
        Map<String, String> params = params(ex);
        String cookie = cookie(ex);
        Map<String, String> record = new LinkedHashMap<>(params);
        record.put("_env", env);
        if (cookie != null) record.put("_cookie", cookie);
        if (AdEndpoints.CONSTANTS.contains(constant)) {
            List<Map<String, String>> list = received.computeIfAbsent(constant, k -> new ArrayList<>());
            synchronized (list) {
                list.add(record);
            }
        }
        String forced = failures.get(constant);
        AdEndpoints.Reply reply = forced != null ? new AdEndpoints.Reply(forced, null)
                : endpoints.reply(constant, ex.getRequestMethod(), env, params, cookie);
        if (reply == null) {
            send(ex, 404, "application/json", "{\"status\":false,\"error_code\":\"404\",\"kind\":\"not_found\"}");
            return;
        }
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; Path=/");
        if (log) {
            String j = reply.json.length() > 300 ? reply.json.substring(0, 300) + "…" : reply.json;
            System.out.println(ex.getRequestMethod() + " /" + env + "/" + constant + " " + params + " -> " + j);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.json);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path root = dataDir.resolve("files").toAbsolutePath().normalize();
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no such file: " + name);
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".html") || lower.endsWith(".htm") ? "text/html; charset=utf-8"
                : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".webm") ? "video/webm"
                : "application/octet-stream";
        if (log) System.out.println("GET /files/" + name);
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) return p.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    /** Query and form-urlencoded body (as the SDK's ValdelixHttpRequest posts) merged; later values of a key win. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), params);
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // GET values are sent unencoded; keep a stray '%' as it came
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
