/*
 * Stand-in for a camera or cloud HTTP endpoint the page reaches through SkylexCamNet (a plain HTTP server on
 * 127.0.0.1). Its rule: GET /bytes/N answers N letters, byte i being 'a' + (i % 26); any other GET answers the text
 * "<METHOD> <path>"; POST answers the request body back. A query "status=S" sets the answer's status code.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EchoStub implements AutoCloseable {

    private final HttpServer server;
    /** Every request as "METHOD path?query", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public EchoStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        requests.add(method + " " + ex.getRequestURI());
        int status = 200;
        if (query != null) {
            for (String kv : query.split("&")) if (kv.startsWith("status=")) status = Integer.parseInt(kv.substring(7));
        }
        byte[] body;
        if ("POST".equals(method)) {
            body = ex.getRequestBody().readAllBytes();
        } else if (path.startsWith("/bytes/")) {
            body = new byte[Integer.parseInt(path.substring(7))];
            for (int i = 0; i < body.length; i++) body[i] = (byte) ('a' + i % 26);
        } else {
            body = (method + " " + path).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
