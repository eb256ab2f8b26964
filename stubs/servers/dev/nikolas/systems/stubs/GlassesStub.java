/*
 * Stand-in for the SPIDER glasses device (a device is not rebuilt here): a small HTTP server on 127.0.0.1 with the
 * two endpoints the app reads. GET /capture answers a JPEG it draws (a gradient whose brightness and size the test
 * may set) with header X-Cam-Id; GET /mic?ms=..&mode=.. answers 16 kHz mono PCM16 LE taken from the sound the test
 * puts "in front of" the glasses (looped; silence when none), with header X-Dominant-Cam.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class GlassesStub implements AutoCloseable {

    private final HttpServer server;
    /** Every request path with its query, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int camId = 0;
    public volatile int width = 320;
    public volatile int height = 240;
    public volatile int brightness = 128;
    public volatile boolean down = false;
    private volatile short[] sound = new short[0];
    private int soundPos = 0;

    public GlassesStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/capture", this::capture);
        server.createContext("/mic", this::mic);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The sound the glasses microphone hears, looped. */
    public synchronized void hear(short[] pcm) {
        sound = pcm != null ? pcm : new short[0];
        soundPos = 0;
    }

    private void capture(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        if (down) { send(ex, 503, new byte[0], null, null); return; }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = Math.max(0, Math.min(255, brightness + (x * 31 + y * 17) % 64 - 32));
                img.setRGB(x, y, (v << 16) | (v << 8) | v);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        send(ex, 200, bos.toByteArray(), "X-Cam-Id", String.valueOf(camId));
    }

    private void mic(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        if (down) { send(ex, 503, new byte[0], null, null); return; }
        int ms = 400;
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                if (kv.startsWith("ms=")) ms = Integer.parseInt(kv.substring(3));
            }
        }
        int n = 16 * ms;
        byte[] out = new byte[n * 2];
        synchronized (this) {
            for (int i = 0; i < n; i++) {
                short s = sound.length == 0 ? 0 : sound[soundPos++ % sound.length];
                out[2 * i] = (byte) (s & 0xff);
                out[2 * i + 1] = (byte) ((s >> 8) & 0xff);
            }
            if (sound.length > 0) soundPos %= sound.length;
        }
        send(ex, 200, out, "X-Dominant-Cam", String.valueOf(camId));
    }

    private static void send(HttpExchange ex, int code, byte[] body, String header, String value) throws IOException {
        if (header != null) ex.getResponseHeaders().add(header, value);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
