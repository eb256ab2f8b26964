/*
 * Stand-in for the PC's vision-analysis server that SkylexDoorbellBridgeService forwards doorbell frames to (the
 * vision model is not rebuilt here): a small HTTP server on 127.0.0.1. GET /status answers {"ok":true,"frames":n}.
 * POST /api/cam/pov/vision-frame takes a raw JPEG and answers {"ok":true,"vision":{...}} worked out from the frame by
 * a plain rule of its own: its size, its mean brightness, and one "luce" object boxing the pixels brighter than 200
 * (none when there are none). A body that is no decodable JPEG gets 415 {"ok":false,...}.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class DoorbellAnalysisStub implements AutoCloseable {

    private final HttpServer server;
    /** Every request as "METHOD path", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int frames = 0;

    public DoorbellAnalysisStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("GET".equals(ex.getRequestMethod()) && "/status".equals(path)) {
            send(ex, 200, "{\"ok\":true,\"frames\":" + frames + "}");
        } else if ("POST".equals(ex.getRequestMethod()) && "/api/cam/pov/vision-frame".equals(path)) {
            BufferedImage img = null;
            try { img = ImageIO.read(new ByteArrayInputStream(body)); } catch (IOException ignored) {}
            if (img == null) { send(ex, 415, "{\"ok\":false,\"error\":\"not a jpeg\"}"); return; }
            frames++;
            send(ex, 200, "{\"ok\":true,\"vision\":" + analyse(img, body.length) + "}");
        } else {
            send(ex, 404, "{\"ok\":false}");
        }
    }

    private static String analyse(BufferedImage img, int bytes) {
        int w = img.getWidth(), h = img.getHeight();
        long sum = 0;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                int v = (((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3;
                sum += v;
                if (v > 200) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
            }
        }
        String objects = x1 < 0 ? "[]" : "[{\"label\":\"luce\",\"box\":[" + x0 + "," + y0 + "," + (x1 - x0 + 1) + ","
                + (y1 - y0 + 1) + "]}]";
        return "{\"width\":" + w + ",\"height\":" + h + ",\"bytes\":" + bytes + ",\"brightness\":" + (sum / ((long) w * h))
                + ",\"objects\":" + objects + "}";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
