/*
 * Stand-in for the bridge's speech recognition service (port 3004): POST /api/speech/transcribe-b64 (JSON with the
 * WAV in base64 under "audio") and POST /api/speech/transcribe (multipart, the WAV as the file part) answer
 * {"text": "..."}. Its own rule, not a model: the 16 kHz PCM16 is cut into voiced bursts (10 ms frames over RMS 500,
 * bursts split by 50 ms of quiet, shorter than 60 ms ignored); each burst is one word of WORDS picked by its length
 * in tenths of a second (100 ms "ok", 200 ms "che", 300 ms "skylex", ...). Silence gives "". With b64Down the
 * base64 endpoint answers 503.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeechStub implements AutoCloseable {

    /** Word by burst length: index = length in tenths of a second. */
    public static final String[] WORDS = { "", "ok", "che", "skylex", "ore", "sono", "grazie", "tempo", "fa" };

    private final HttpServer server;
    /** "b64:<text>" or "multipart:<text>" for every request, in arrival order. */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    public volatile boolean b64Down = false;

    public SpeechStub() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3004), 0);
        } catch (BindException e) {
            throw new IOException("SpeechStub: 127.0.0.1:3004 is busy", e);
        }
        server.createContext("/api/speech/transcribe-b64", ex -> {
            String body = new String(read(ex), StandardCharsets.UTF_8);
            if (b64Down) { answer(ex, 503, "{\"error\":\"down\"}"); return; }
            Matcher m = Pattern.compile("\"audio\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            String text = m.find() ? transcribe(Base64.getDecoder().decode(m.group(1))) : "";
            heard.add("b64:" + text);
            answer(ex, 200, "{\"text\":\"" + text + "\"}");
        });
        server.createContext("/api/speech/transcribe", ex -> {
            byte[] body = read(ex);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = ct != null && ct.contains("boundary=") ? ct.substring(ct.indexOf("boundary=") + 9) : "";
            String text = transcribe(filePart(body, boundary));
            heard.add("multipart:" + text);
            answer(ex, 200, "{\"text\":\"" + text + "\"}");
        });
        server.start();
    }

    /** The words heard in a WAV (PCM16 mono 16 kHz) by the burst rule. */
    public static String transcribe(byte[] wav) {
        int data = 44;
        for (int i = 12; i + 8 <= wav.length; i++) {
            if (wav[i] == 'd' && wav[i + 1] == 'a' && wav[i + 2] == 't' && wav[i + 3] == 'a') { data = i + 8; break; }
        }
        int n = Math.max(0, (wav.length - data) / 2);
        int frames = n / 160;
        List<String> words = new ArrayList<>();
        int run = 0, quiet = 0;
        for (int f = 0; f <= frames; f++) {
            boolean voiced = false;
            if (f < frames) {
                double s = 0;
                for (int i = 0; i < 160; i++) {
                    int k = data + 2 * (f * 160 + i);
                    short v = (short) ((wav[k] & 0xff) | (wav[k + 1] << 8));
                    s += (double) v * v;
                }
                voiced = Math.sqrt(s / 160) > 500;
            }
            if (voiced) { run += 1 + quiet; quiet = 0; continue; }
            if (run > 0 && (++quiet >= 5 || f == frames)) {
                if (run >= 6) words.add(WORDS[Math.min(WORDS.length - 1, (int) Math.round(run / 10.0))]);
                run = 0; quiet = 0;
            }
        }
        return String.join(" ", words).trim();
    }

    private static byte[] filePart(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("\r\n\r\n");
        int end = s.lastIndexOf("\r\n--" + boundary);
        if (start < 0 || end <= start) return new byte[0];
        return s.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(bo);
        return bo.toByteArray();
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
