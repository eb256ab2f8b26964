/*
 * Stand-in for the home exchange (the "centralino" the reception line talks to; it is not rebuilt here): a websocket
 * server on 127.0.0.1 at /ws/casa, served by OkHttp's MockWebServer. Its own rules: ring(uuid, from) sends
 * {"t":"squilla","uuid","da"} to the connected phone and the call rings; a {"t":"prendi"} with the ringing uuid makes
 * the call live and is answered {"t":"in-linea"} (after confirmMs, if set); {"t":"lascia"} ends it; hangUp() sends
 * {"t":"giu"} and ends it. Binary frames from the phone are the phone's voice (counted, and counted apart while a call
 * is live); say(pcm) sends the caller's voice as one binary frame. goAway() closes the phone's channel and refuses new
 * ones (503) until back(). Every texted message and the time of every connection attempt are kept.
 */
package dev.nikolas.systems.stubs;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;

public final class ExchangeStub implements AutoCloseable {

    private final MockWebServer server = new MockWebServer();
    /** Text messages from the phone, in arrival order. */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    /** Wall-clock time (ms) of every connection attempt on /ws/casa. */
    public final List<Long> attempts = new CopyOnWriteArrayList<>();
    /** Bytes of phone voice received in all, and while a call was live. */
    public final AtomicLong voiceBytes = new AtomicLong(), voiceBytesInCall = new AtomicLong();
    private volatile WebSocket phone;
    private volatile boolean refusing = false;
    private volatile String ringing = null;
    private volatile String live = null;
    /** How long the exchange takes to confirm a taken call; 0 answers at once. */
    public volatile long confirmMs = 0;

    public ExchangeStub() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (!"/ws/casa".equals(r.getPath())) return new MockResponse().setResponseCode(404);
                attempts.add(System.currentTimeMillis());
                if (refusing) return new MockResponse().setResponseCode(503);
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response response) { phone = ws; }
                    @Override public void onMessage(WebSocket ws, String text) { onText(text); }
                    @Override public void onMessage(WebSocket ws, ByteString bytes) {
                        voiceBytes.addAndGet(bytes.size());
                        if (live != null) voiceBytesInCall.addAndGet(bytes.size());
                    }
                    @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
                });
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws/casa";
    }

    private synchronized void onText(String text) {
        texts.add(text);
        try {
            JSONObject m = new JSONObject(text);
            String t = m.optString("t");
            if ("prendi".equals(t) && ringing != null && ringing.equals(m.optString("uuid"))) {
                live = ringing;
                ringing = null;
                WebSocket p = phone;
                if (confirmMs == 0) p.send("{\"t\":\"in-linea\"}");
                else new Thread(() -> {
                    try { Thread.sleep(confirmMs); } catch (InterruptedException e) { return; }
                    p.send("{\"t\":\"in-linea\"}");
                }).start();
            } else if ("lascia".equals(t)) {
                live = null;
                ringing = null;
            }
        } catch (Exception ignored) {}
    }

    /** A call for the phone; a null uuid sends a ring without one. */
    public synchronized void ring(String uuid, String from) throws Exception {
        JSONObject m = new JSONObject().put("t", "squilla").put("da", from);
        if (uuid != null) m.put("uuid", uuid);
        if (live == null) ringing = uuid;
        phone.send(m.toString());
    }

    public synchronized void hangUp() {
        live = null;
        ringing = null;
        phone.send("{\"t\":\"giu\"}");
    }

    /** The caller's voice, one binary frame. */
    public void say(byte[] pcm) {
        phone.send(ByteString.of(pcm));
    }

    public void goAway() {
        refusing = true;
        WebSocket p = phone;
        if (p != null) p.close(1001, "going away");
    }

    public void back() {
        refusing = false;
    }

    @Override
    public void close() throws IOException {
        goAway();
        server.shutdown();
    }
}
