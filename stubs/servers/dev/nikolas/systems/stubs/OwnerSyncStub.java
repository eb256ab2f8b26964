/*
 * Stand-in for the home sync server of the owner debug recording (a home server is not rebuilt here): a small HTTP
 * server on 127.0.0.1. POST /upload?segment=..&name=.. with "Authorization: Bearer <token>" stores the body under
 * segment/name together with the bearer token and answers 200; a request without a bearer token the server was made
 * with answers 401 and stores nothing; other methods answer 405.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OwnerSyncStub implements AutoCloseable {

    /** One stored upload. */
    public static final class Upload {
        public final String segment, name, bearer, contentType;
        public final byte[] body;

        Upload(String segment, String name, String bearer, String contentType, byte[] body) {
            this.segment = segment; this.name = name; this.bearer = bearer; this.contentType = contentType; this.body = body;
        }
    }

    private final HttpServer server;
    private final String token;
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** Every request path with its query, in arrival order (refused ones too). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** A server that accepts uploads carrying this bearer token. */
    public OwnerSyncStub(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", this::upload);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void upload(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            body = bos.toByteArray();
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        int code;
        if (!"POST".equals(ex.getRequestMethod())) code = 405;
        else if (bearer == null || !bearer.equals(token)) code = 401;
        else {
            String segment = null, name = null;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i < 0) continue;
                    String v = URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                    if (kv.startsWith("segment=")) segment = v;
                    if (kv.startsWith("name=")) name = v;
                }
            }
            if (segment == null || name == null) code = 400;
            else {
                uploads.add(new Upload(segment, name, bearer, ex.getRequestHeaders().getFirst("Content-Type"), body));
                code = 200;
            }
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
