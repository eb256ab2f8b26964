/*
 * Stand-in for the wake-word service's websocket (port 5011, okhttp mockwebserver). Every binary frame is PCM16 LE
 * mono 16 kHz; the stub answers each with {"wake": <score >= 0.8>, "score": <score>}, where score is the length of
 * the current run of loud frames (RMS >= 400) in ms / 300, at most 1: a 300 ms voiced sound wakes it, a click or
 * silence does not.
 */
package dev.nikolas.systems.stubs;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public final class WakeStub implements AutoCloseable {

    private final MockWebServer server = new MockWebServer();
    public final AtomicInteger frames = new AtomicInteger();
    public final AtomicInteger wakesSent = new AtomicInteger();

    public WakeStub() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Listener());
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 5011);
        } catch (BindException e) {
            throw new IOException("WakeStub: 127.0.0.1:5011 is busy", e);
        }
    }

    private final class Listener extends WebSocketListener {
        private double runMs = 0;

        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            frames.incrementAndGet();
            byte[] b = bytes.toByteArray();
            int n = b.length / 2;
            double s = 0;
            for (int i = 0; i < n; i++) {
                short v = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
                s += (double) v * v;
            }
            runMs = n > 0 && Math.sqrt(s / n) >= 400 ? runMs + n / 16.0 : 0;
            double score = Math.min(1.0, runMs / 300.0);
            boolean wake = score >= 0.8;
            if (wake) wakesSent.incrementAndGet();
            ws.send("{\"wake\": " + wake + ", \"score\": " + String.format(java.util.Locale.ROOT, "%.3f", score) + "}");
        }

        @Override public void onOpen(WebSocket ws, Response response) {}
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
