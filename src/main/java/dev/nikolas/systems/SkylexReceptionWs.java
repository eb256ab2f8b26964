/*
 * Wraps an OkHttp websocket to the reception endpoint and passes open, text, binary, close and
 * error events to a single listener. connetti starts the socket and blocks on a one-shot latch,
 * released by onOpen, onClosed, onFailure or chiudi. It then uses attivo and errore to decide
 * whether to return or throw. attivo also gates both send methods. All instances share one static
 * client; the latch can't be reset, so each instance serves one connection.
 */
package dev.nikolas.systems;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Canale websocket (ws:// e wss://) del centralino, su OkHttp.
 * connetti() blocca finché il canale è aperto; i messaggi arrivano all'Ascoltatore sul filo di OkHttp.
 */
public final class SkylexReceptionWs {

    public interface Ascoltatore {
        void onAperto();
        void onTesto(String testo);
        void onBinario(byte[] dati);
        void onChiuso(String motivo);
        void onErrore(Exception e);
    }

    /**
     * Shared by every channel. Only the connect timeout is set here; the other timeouts keep the
     * client defaults.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();
    private static final long ATTESA_APERTURA_S = 15;

    private final String indirizzo;
    private final Ascoltatore ascoltatore;
    /**
     * Count of one: the first open or terminal event releases connetti, and later countDown calls
     * have no effect.
     */
    private final CountDownLatch aperto = new CountDownLatch(1);
    private volatile WebSocket socket;
    private volatile boolean attivo = false;
    /**
     * Set by onFailure and rethrown by connetti when the channel never opened.
     */
    private volatile Exception errore;

    public SkylexReceptionWs(String indirizzo, Ascoltatore ascoltatore) {
        this.indirizzo = indirizzo;
        this.ascoltatore = ascoltatore;
    }

    /** Apre il canale e attende l'apertura; lancia se fallisce o scade. */
    public void connetti() throws Exception {
        Request req = new Request.Builder().url(indirizzo).build();
        socket = CLIENT.newWebSocket(req, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // attivo is set before the latch is released, so connetti sees true once await
                // returns.
                attivo = true;
                aperto.countDown();
                ascoltatore.onAperto();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                ascoltatore.onTesto(text);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                ascoltatore.onBinario(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                attivo = false;
                // Replies with normal close code 1000 to complete the close handshake; onClosed
                // follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                attivo = false;
                aperto.countDown();
                // An empty reason is reported with the code instead, e.g. "codice 1001".
                ascoltatore.onChiuso(reason == null || reason.isEmpty() ? "codice " + code : reason);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // onChiuso is also sent only when the socket had been open; a failed handshake
                // reports just onErrore.
                boolean eraAperto = attivo;
                attivo = false;
                // Throwables that are not Exceptions, such as Errors, are wrapped so connetti can
                // rethrow them.
                errore = t instanceof Exception ? (Exception) t : new Exception(t);
                aperto.countDown();
                ascoltatore.onErrore(errore);
                if (eraAperto) ascoltatore.onChiuso(String.valueOf(t.getMessage()));
            }
        });
        // After 15 s with no event, the socket is cancelled and an IOException naming the address
        // is thrown.
        if (!aperto.await(ATTESA_APERTURA_S, TimeUnit.SECONDS)) {
            socket.cancel();
            throw new IOException("apertura scaduta: " + indirizzo);
        }
        // The latch was released without an open: a failure rethrows its exception, while a close
        // or chiudi gives "canale chiuso".
        if (!attivo) {
            Exception e = errore;
            throw e != null ? e : new IOException("canale chiuso");
        }
    }

    public boolean attivo() {
        return attivo;
    }

    public void inviaTesto(String testo) {
        WebSocket w = socket;
        if (w != null && attivo) w.send(testo);
    }

    public void inviaBinario(byte[] dati) {
        WebSocket w = socket;
        if (w != null && attivo) w.send(ByteString.of(dati));
    }

    public void chiudi() {
        attivo = false;
        // Releases a connetti that is still waiting, which then throws "canale chiuso".
        aperto.countDown();
        WebSocket w = socket;
        if (w != null) {
            try {
                // If a normal close can't be started, cancel drops the connection immediately.
                if (!w.close(1000, "chiuso")) w.cancel();
            } catch (Exception ignored) {}
        }
    }
}
