/*
 * Stand-in for the bridge's chat model (port 8120): POST /api/chat with {"message", "storico", "voce"} answers
 * {"risposta": "..."} computed from what it gets: "Hai chiesto: <message>. Turni prima: <number of storico entries
 * with a role / 2>." Anything else answers 404.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatStub implements AutoCloseable {

    private final HttpServer server;
    /** Every /api/chat request body, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ChatStub() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8120), 0);
        } catch (BindException e) {
            throw new IOException("ChatStub: 127.0.0.1:8120 is busy", e);
        }
        server.createContext("/", ex -> {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(bo);
            String body = bo.toString(StandardCharsets.UTF_8);
            int code = 404;
            String out = "{}";
            if ("POST".equals(ex.getRequestMethod()) && "/api/chat".equals(ex.getRequestURI().getPath())) {
                requests.add(body);
                Matcher m = Pattern.compile("\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
                String msg = m.find() ? m.group(1) : "";
                int turns = body.split("\"role\"", -1).length - 1;
                code = 200;
                out = "{\"risposta\":\"Hai chiesto: " + msg + ". Turni prima: " + turns / 2 + ".\"}";
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
