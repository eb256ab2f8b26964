/*
 * Stand-in for the home media vault (a home server is not rebuilt here): a small HTTP server on 127.0.0.1 that keeps
 * what is uploaded. POST /upload?device=..&name=.. with "Authorization: Bearer <its token>" stores the body under
 * "<device>/<name>" and answers 200 {"stored": key, "bytes": n}; a missing or other token is answered 401 and nothing
 * is stored; anything else 404. Each answer may be held back delayMs (a slow vault). Every accepted upload's key is
 * listed in arrival order, repeats included.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class VaultStub implements AutoCloseable {

    private final HttpServer server;
    private final String token;
    /** Stored files by "<device>/<name>". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Keys of accepted uploads in arrival order, repeats included. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    public volatile int refused = 0;
    public volatile long delayMs = 0;

    public VaultStub(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", this::upload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (delayMs > 0) {
            try { Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
        }
        String device = null, name = null;
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            String v = URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            if (kv.startsWith("device=")) device = v;
            if (kv.startsWith("name=")) name = v;
        }
        if (!"POST".equals(ex.getRequestMethod()) || device == null || name == null) { answer(ex, 404, "{}"); return; }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            refused++;
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String key = device + "/" + name;
        files.put(key, body);
        uploads.add(key);
        answer(ex, 200, "{\"stored\":\"" + key.replace("\"", "") + "\",\"bytes\":" + body.length + "}");
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
