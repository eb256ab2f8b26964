/*
 * Stand-in for the vision analysis server (its detection models are not rebuilt here): a small HTTP server on
 * 127.0.0.1 with the two endpoints the app posts frames to. It decodes the base64 JPEG in the JSON field "frame"
 * with javax.imageio and answers from its pixels by a fixed rule of its own:
 * - a pixel is "dark" when its luma is under 48; the dark share of the frame is the confidence of an obstacle,
 *   the horizontal centre of the dark pixels its bearing across a 90 degree view (-45 left .. +45 right);
 * - POST /analyze-blind (SpiderLifeGuardService): with a dark share of at least 0.25 one instruction
 *   {type "bzm_ostacolo", priority 12 (share >= 0.5) or 9, confidence, text, distance_m, rel_bearing_deg},
 *   else {type "info_libero", priority 1, text "Via libera"};
 * - POST /analyze (SkylexLiveVisionService, SkylexCamStreamService): {session_id, frame_w, frame_h, proc_ms,
 *   detections}: the dark region as pixel [l,t,r,b] under "bbox", the bright region (luma over 207) as normalized
 *   [l,t,r,b] under "box", the middle row band as pixel [x,y,w,h] under "bbox", and the whole frame "sfondo" box.
 * A body whose frame is no image is answered 400; while the server is {@link #busy} (overloaded), every request
 * is answered 503.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class VisionStub implements AutoCloseable {

    private final HttpServer server;
    /** Every request path, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The server is overloaded and answers 503 to everything. */
    public volatile boolean busy;

    public VisionStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analyze-blind", ex -> answer(ex, true));
        server.createContext("/analyze", ex -> answer(ex, false));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange ex, boolean blind) throws IOException {
        requests.add(ex.getRequestURI().getPath());
        if (busy) { ex.getRequestBody().readAllBytes(); send(ex, 503, "{\"error\":\"busy\"}"); return; }
        try {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(in.getString("frame"))));
            if (img == null) throw new IOException("no image");
            JSONObject out = blind ? blind(img) : analyze(img, in.optString("sessionId", ""));
            send(ex, 200, out.toString());
        } catch (Exception e) {
            send(ex, 400, "{\"error\":\"bad frame\"}");
        }
    }

    private static int luma(BufferedImage img, int x, int y) {
        int p = img.getRGB(x, y);
        return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
    }

    /** {l, t, r, b, count} of the pixels whose luma lies in [lo, hi]. */
    private static int[] region(BufferedImage img, int lo, int hi) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = -1, b = -1, n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int v = luma(img, x, y);
                if (v < lo || v > hi) continue;
                n++;
                l = Math.min(l, x); t = Math.min(t, y); r = Math.max(r, x + 1); b = Math.max(b, y + 1);
            }
        }
        return new int[] { l, t, r, b, n };
    }

    private static double round(double v, double step) {
        return Math.round(v / step) * step;
    }

    private static JSONObject blind(BufferedImage img) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        long dark = 0, sumX = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (luma(img, x, y) < 48) { dark++; sumX += x; }
            }
        }
        double share = (double) dark / ((long) w * h);
        JSONObject ins = new JSONObject();
        if (share >= 0.25) {
            double dist = round(0.5 + 4.5 * (1 - share), 0.1);
            ins.put("type", "bzm_ostacolo").put("priority", share >= 0.5 ? 12 : 9)
                    .put("confidence", round(share, 0.01))
                    .put("text", "Ostacolo a " + dist + " metri")
                    .put("distance_m", dist)
                    .put("rel_bearing_deg", round(((double) sumX / dark / w - 0.5) * 90, 0.1));
        } else {
            ins.put("type", "info_libero").put("priority", 1).put("text", "Via libera");
        }
        return new JSONObject().put("instructions", new JSONArray().put(ins));
    }

    private static JSONObject analyze(BufferedImage img, String session) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        long t0 = System.nanoTime();
        JSONArray dets = new JSONArray();
        int[] d = region(img, 0, 47);
        if (d[4] > 0) {
            dets.put(new JSONObject().put("label", "ostacolo").put("category", "oggetto").put("confidence", 0.9)
                    .put("bbox", new JSONArray().put(d[0]).put(d[1]).put(d[2]).put(d[3])));
        }
        int[] s = region(img, 208, 255);
        if (s[4] > 0) {
            dets.put(new JSONObject().put("class", "luce").put("confidence", 0.8)
                    .put("box", new JSONArray().put((double) s[0] / w).put((double) s[1] / h)
                            .put((double) s[2] / w).put((double) s[3] / h)));
        }
        dets.put(new JSONObject().put("label", "fascia").put("confidence", 0.5)
                .put("bbox", new JSONArray().put(0).put(h / 3).put(w).put(h / 3)));
        dets.put(new JSONObject().put("label", "sfondo").put("confidence", 0.3)
                .put("bbox", new JSONArray().put(0).put(0).put(w).put(h)));
        return new JSONObject().put("session_id", session).put("frame_w", w).put("frame_h", h)
                .put("proc_ms", (System.nanoTime() - t0) / 1_000_000).put("detections", dets);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
