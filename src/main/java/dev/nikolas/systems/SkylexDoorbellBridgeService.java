/*
 * Runs as an Android foreground service that listens for HTTP on port 8123, takes JPEG frames
 * posted by a doorbell, keeps the newest one in memory and forwards it to an analysis endpoint,
 * sending that endpoint's verdict back as the reply. onCreate starts the listener thread, reads or
 * opens the phone's Wi‑Fi hotspot, starts BLE provisioning and launches a one-off probe of the
 * analysis hosts. Each accepted socket goes to a four-thread pool, where gestisci parses a minimal
 * request and routes it by path; frames pass through inoltra, which tries URLs in the order that
 * candidati builds. State lives in static volatile fields and two atomic counters. The server
 * thread, the pool, the hotspot callbacks and the static stato() reader all share that state, so
 * it outlives any single service instance.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Skylex — ponte campanello. Riceve i frame JPEG del campanello sulla porta
 * 8123 del telefono e li inoltra all'analisi, locale o pubblica.
 */
public class SkylexDoorbellBridgeService extends Service {

    private static final String TAG = "SkylexDoorbellBridge";
    private static final String CANALE = "skylex-doorbell-bridge";
    private static final int NOTIF_ID = 8812;
    /**
     * Used for the bind, the notification text, the status JSON and the campanello_url value built
     * from the hotspot address.
     */
    public  static final int PORTA = 8123;

    /**
     * Local analysis endpoints that receive the raw JPEG bytes. Index 0 is the default first
     * choice and index 1 the default second in candidati, unless a saved URL takes a slot.
     */
    private static final String[] ANALISI_CANDIDATI = new String[] {
        "http://100.111.57.123:3000/api/cam/pov/vision-frame",
        "http://192.168.1.10:3000/api/cam/pov/vision-frame",
    };

    private static final String ANALISI_PUBBLICA =
        "https://vision-service.example/api/vision/analyze";

    // Stato osservabile via /status.
    private static volatile boolean attivo = false;
    /** Istante in cui ha risposto internet: per 60 s si prova prima quello. */
    private static volatile long     localeMortoDa = 0L;

    /**
     * Body of the last accepted frame, replaced whole on each good post. Readers copy the
     * reference into a local before the null check, so a concurrent swap cannot change what they
     * serve.
     */
    private static volatile byte[]  ultimoJpeg   = null;
    private static volatile long    ultimoJpegMs = 0;
    /**
     * Raw response text of the last successful analysis, with ultimaAnalisiMs holding its
     * wall-clock time. Only a success in inoltra sets either of them.
     */
    private static volatile String  ultimaAnalisi= null;
    private static volatile long    ultimaAnalisiMs = 0;
    /**
     * Written by the startup probe and by each successful forward, and reported by /status.
     */
    private static volatile String  urlAnalisi   = null;
    /**
     * frameOk counts frames stored; frameKo counts frame posts rejected for a missing or short
     * body. Forwarding failures touch neither counter.
     */
    private static final AtomicLong frameOk      = new AtomicLong();
    private static final AtomicLong frameKo      = new AtomicLong();
    /**
     * Elapsed milliseconds of the last forwarding attempt, successful or not; -1 until the first
     * one.
     */
    private static volatile long    analisiMs    = -1;

    // Hotspot del telefono: la rete a cui si collega il campanello.
    private static volatile String  apSsid  = null;
    private static volatile String  apPass  = null;
    private static volatile String  apErrore= null;
    /**
     * "telefono" is set by the local-only hotspot callback; "capo" is set when rilevaHotspot had
     * already found an SSID.
     */
    private static volatile String  apModo  = "";   // "" | "telefono" | "capo"
    /**
     * Stops avviaHotspotFisso from asking for a second hotspot. Only onDestroy resets it, and only
     * when it held a reservation.
     */
    private static volatile boolean apRichiesto = false;
    /**
     * Typed as Object so the field names no hotspot class; onDestroy checks the type and casts it
     * back to close the reservation.
     */
    private static volatile Object  apReservation = null;
    /** Solo per salvare i referti del provisioning: nessuna altra cosa lo usa. */
    private static volatile Context contestoRef = null;
    /**
     * Serialises appends to the report file, which can come from several threads.
     */
    private static final Object LOCK_REF = new Object();
    /** Nome e password fissi dell'hotspot del telefono. */
    public static final String AP_SSID = "SKYLEX-DOOR";
    public static final String AP_PASS = "CHANGE_ME_AP_PASSPHRASE";

    /**
     * Assigned on the listener thread; onDestroy closes it so that a blocked accept() returns.
     */
    private static ServerSocket server;
    private static Thread filoServer;
    /**
     * Four workers each run a blocking forward, so a fifth connection waits until one frees up. On
     * API 30 and above the same pool also runs the hotspot callbacks.
     */
    private static final ExecutorService pool =
        Executors.newFixedThreadPool(4);

    /**
     * Only started, never bound, so there is no binder to return.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Promotes the service before the slower setup runs; a refusal is logged and setup carries
        // on without it.
        try { inPrimoPiano(); }
        catch (Throwable t) { Log.w(TAG, "foreground: " + t); }
        // rilevaHotspot must run before avviaHotspotFisso, because avviaHotspotFisso returns early
        // when an SSID has already been detected.
        avviaServer();
        rilevaHotspot();
        avviaHotspotFisso();
        try {
            // Stored before BLE provisioning starts, so appendiReferto calls made during
            // provisioning write into the app's files directory rather than the /sdcard fallback.
            contestoRef = getApplicationContext();
            SkylexBleProvisioning.avvia(getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "server BLE non avviato: " + t);
        }
        // Runs on its own daemon thread, so onCreate does not wait on network timeouts.
        sondaAnalisi();   // capiamo subito da che parte e' il PC
    }

    /** Apre il hotspot col nome fisso, cosi' il campanello si connette da solo. */
    private void avviaHotspotFisso() {
        // Gia' su uno hotspot specifico (del capo): gia' pronti, non serve da soli.
        if (apSsid != null && apSsid.length() > 0) { apModo = "capo"; return; }
        // The flag is set before the attempt, so an attempt that fails or throws still counts as
        // requested and is not repeated by later calls.
        if (apRichiesto) return;
        apRichiesto = true;
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            // Records the reason where /status can report it as hotspot_errore.
            if (wm == null) { apErrore = "wifi manager assente"; return; }

            // Each callback rewrites the shared hotspot fields. onStarted fills SSID and password
            // with the fixed values and clears any earlier error, and onStopped blanks the mode
            // and SSID.
            WifiManager.LocalOnlyHotspotCallback cb = new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    apReservation = r; apModo = "telefono"; apErrore = null;
                    apSsid = AP_SSID; apPass = AP_PASS;
                    Log.i(TAG, "hotspot del telefono avviato: " + AP_SSID);
                }
                @Override public void onStopped() {
                    apReservation = null; apModo = ""; apSsid = null;
                    apErrore = "hotspot locale fermato";
                }
                @Override public void onFailed(int reason) {
                    apErrore = "hotspot locale negato: " + reason;
                    Log.w(TAG, "hotspot locale negato: " + reason);
                }
            };

            // API 30+: builds a SoftApConfiguration by reflection with the fixed SSID and a
            // WPA2-PSK passphrase, then calls the startLocalOnlyHotspot overload that takes a
            // configuration and an executor. A missing class, method or field throws and ends in
            // the catch below.
            if (Build.VERSION.SDK_INT >= 30) {
                Class<?> sac = Class.forName("android.net.wifi.SoftApConfiguration");
                Object builder = Class.forName("android.net.wifi.SoftApConfiguration$Builder")
                    .getConstructor().newInstance();
                builder.getClass().getMethod("setSsid", String.class).invoke(builder, AP_SSID);
                int sec = sac.getField("SECURITY_TYPE_WPA2_PSK").getInt(null);
                builder.getClass().getMethod("setPassphrase", String.class, int.class)
                    .invoke(builder, AP_PASS, sec);
                Object cfg = builder.getClass().getMethod("build").invoke(builder);
                Method m = WifiManager.class.getMethod(
                    "startLocalOnlyHotspot", sac, Executor.class,
                    WifiManager.LocalOnlyHotspotCallback.class);
                m.invoke(wm, cfg, pool, cb);
            } else {
                // Below API 30 no configuration is passed; the callback alone reports the outcome.
                wm.startLocalOnlyHotspot(cb, null);
            }
        } catch (Throwable t) {
            // Keeps the exception's simple class name, plus its message only when there is one,
            // e.g. "hotspot: SecurityException" followed by the text.
            apErrore = "hotspot: " + t.getClass().getSimpleName()
                + (t.getMessage() == null ? "" : " " + t.getMessage());
            Log.w(TAG, "hotspot non avviato: " + t);
        }
    }

    /**
     * Indirizzo IPv4 del telefono sull'interfaccia dell'hotspot
     * (ap*, swlan*, *softap*), oppure stringa vuota.
     */
    private static String ipHotspot() {
        // Walks the interfaces that are up, lowercases each name and takes the first IPv4 address
        // on the first one that matches. "swlan0" or "ap0" match, "wlan0" does not. Any exception
        // gives up and returns the empty string.
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (!ni.isUp()) continue;
                String nome = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.ROOT);
                boolean ap = nome.startsWith("ap") || nome.startsWith("swlan") || nome.contains("softap");
                if (!ap) continue;
                Enumeration<InetAddress> ia = ni.getInetAddresses();
                while (ia.hasMoreElements()) {
                    InetAddress addr = ia.nextElement();
                    if (addr instanceof Inet4Address) return addr.getHostAddress();
                }
            }
        } catch (Throwable ignore) {}
        // Empty means no matching interface; callers test the length, not null.
        return "";
    }

    public static boolean isAttivo() { return attivo; }

    /**
     * Builds the JSON by concatenation, inserting string values as they are. The password shows as
     * asterisks only when one is set, and hotspot_attivo is just "SSID not null". ipHotspot runs
     * up to three times, rescanning the interfaces on each call.
     */
    public static String stato() {
        return "{"
            + "\"attivo\":" + attivo + ","
            + "\"porta\":" + PORTA + ","
            + "\"analisi\":\"" + (urlAnalisi == null ? "" : urlAnalisi) + "\","
            + "\"frame_ok\":" + frameOk.get() + ","
            + "\"frame_ko\":" + frameKo.get() + ","
            + "\"analisi_ms\":" + analisiMs + ","
            + "\"hotspot_ssid\":\"" + (apSsid == null ? "" : apSsid) + "\","
            + "\"hotspot_attivo\":" + (apSsid != null) + ","
            + "\"hotspot_modo\":\"" + (apModo == null ? "" : apModo) + "\","
            + "\"hotspot_password\":\"" + (apPass == null ? "" : "********") + "\","
            + "\"hotspot_errore\":\"" + (apErrore == null ? "" : apErrore) + "\","
            + "\"campanello_ip\":\"" + ipHotspot() + "\","
            + "\"ble\":" + bleStato() + ","
            + "\"campanello_url\":\""
            + (ipHotspot().length() == 0 ? "" : "http://" + ipHotspot() + ":" + PORTA + "/frame")
            + "\""
            + "}";
    }

    /**
     * The BLE status is embedded as a raw JSON value. Any throwable, including a class that fails
     * to load, falls back to a fixed inactive object.
     */
    private static String bleStato() {
        try { return SkylexBleProvisioning.stato(); }
        catch (Throwable e) { return "{\"attivo\":false}"; }
    }

    /** Aggiunge una riga con data e ora (UTC) a skylex-ble.txt; gli errori si ignorano. */
    public static void appendiReferto(String riga) {
        // Falls back to "/sdcard" until a context has been stored. The stamp uses the ISO-8601 UTC
        // form ending in Z, and a new SimpleDateFormat is made per call because instances are not
        // thread-safe. Each line is written by opening in append mode, writing and closing while
        // LOCK_REF is held.
        try {
            Context c = contestoRef;
            File f = new File(c == null ? "/sdcard" : c.getFilesDir().getAbsolutePath(), "skylex-ble.txt");
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String ts = fmt.format(new Date());
            synchronized (LOCK_REF) {
                FileWriter w = new FileWriter(f, true);
                w.write(ts + " " + riga + "\n");
                w.close();
            }
        } catch (Throwable ignore) {}
    }

    /** Lettura diagnostica una volta, nei primi secondi. Serve a capire
     *  da che parte si arriva al PC. */
    private void sondaAnalisi() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                for (String u : candidati()) {
                    String base = u.replace("/api/cam/pov/vision-frame", "");
                    HttpURLConnection c = null;
                    try {
                        URL url = new URL(base + "/status");
                        c = (HttpURLConnection) url.openConnection();
                        c.setConnectTimeout(2500);
                        c.setReadTimeout(2500);
                        if (c.getResponseCode() == 200) {
                            urlAnalisi = u;
                            Log.i(TAG, "analisi raggiungibile dalla rete del telefono: " + u);
                            return;
                        }
                    } catch (Throwable ignore) {
                    } finally { if (c != null) c.disconnect(); }
                }
                Log.w(TAG, "nessuna analisi raggiungibile: il telefono non arriva al PC");
            }
        }, "skylex-doorbell-sonda");
        // Daemon, so the probe never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarts the listener only when the flag shows it is down, for example after a failed
        // bind cleared it.
        if (!attivo) avviaServer();
        try { inPrimoPiano(); } catch (Throwable ignore) {}
        rilevaHotspot();
        return START_STICKY;   // se lo uccidono, si rialza da solo
    }

    @Override
    public void onDestroy() {
        // Cleared first so the accept loop exits, and so the exception that closing the socket
        // triggers is not logged as an accept error.
        attivo = false;
        try { if (server != null) server.close(); } catch (Exception ignore) {}
        Object r = apReservation;
        // Only a reservation obtained by this service is closed. In "capo" mode there is none, so
        // the hotspot fields stay as they are.
        if (r instanceof WifiManager.LocalOnlyHotspotReservation) {
            try { ((WifiManager.LocalOnlyHotspotReservation) r).close(); } catch (Exception ignore) {}
            apReservation = null; apModo = ""; apSsid = null; apRichiesto = false;
        }
        super.onDestroy();
    }

    // --- foreground ---

    private void inPrimoPiano() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the channel is created at low importance and
        // shows no badge.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c = new NotificationChannel(CANALE, "Ponte campanello",
                NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
            ? new Notification.Builder(this, CANALE)
            : new Notification.Builder(this);
        b.setContentTitle("Skylex ponte campanello")
         .setContentText("In ascolto del campanello sulla porta " + PORTA)
         .setSmallIcon(android.R.drawable.stat_sys_upload)
         .setOngoing(true)
         .setPriority(Notification.PRIORITY_LOW);
        Notification n = b.build();
        try {
            // API 34+ takes an explicit foreground type. If that call is refused, it retries the
            // untyped form and ignores any second failure.
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NOTIF_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "startForeground negato: " + t);
            try { startForeground(NOTIF_ID, n); } catch (Throwable ignore) {}
        }
    }

    // --- server ---

    private void avviaServer() {
        // Idempotent guard. The flag is set before the thread binds so a second call cannot start
        // another listener, and a bind failure resets it.
        if (attivo) return;
        attivo = true;
        filoServer = new Thread(new Runnable() {
            public void run() {
                try {
                    // SO_REUSEADDR lets a restarted listener bind again while old connections on
                    // the port linger in TIME_WAIT.
                    server = new ServerSocket();
                    server.setReuseAddress(true);
                    // Binds the wildcard address, so the hotspot and any other network reach the
                    // same listener.
                    server.bind(new InetSocketAddress(PORTA));
                    Log.i(TAG, "ponte in ascolto su 0.0.0.0:" + PORTA);
                } catch (IOException e) {
                    Log.e(TAG, "porta " + PORTA + " non apribile: " + e.getMessage());
                    attivo = false;
                    return;
                }
                while (attivo) {
                    Socket sock = null;
                    try {
                        sock = server.accept();
                        // An 8 s read timeout limits how long a silent client can occupy a pool
                        // worker.
                        sock.setSoTimeout(8000);
                        final Socket s = sock;
                        pool.execute(new Runnable() {
                            public void run() {
                                try { gestisci(s); }
                                catch (Throwable t) { Log.w(TAG, "richiesta: " + t); }
                                finally { try { s.close(); } catch (Exception ignore) {} }
                            }
                        });
                        // Once the worker owns the socket, the reference is cleared so this loop's
                        // finally does not close a socket that is still in use.
                        sock = null;
                    } catch (IOException e) {
                        // After onDestroy closes the server, accept throws; attivo is already
                        // false, so nothing is logged.
                        if (attivo) Log.w(TAG, "accettazione: " + e.getMessage());
                    } catch (Throwable t) {
                        Log.w(TAG, "richiesta: " + t);
                    } finally {
                        if (sock != null) { try { sock.close(); } catch (Exception ignore) {} }
                    }
                }
            }
        }, "skylex-doorbell-bridge");
        filoServer.setDaemon(true);
        filoServer.start();
    }

    // --- un giro HTTP, il minimo che serve ---

    private void gestisci(Socket s) throws IOException {
        // Reads the request line, the headers and an optional body, then dispatches on the path
        // alone. Each socket carries one request and one response.
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        BufferedInputStream bin = new BufferedInputStream(in, 16384);

        String riga = leggiRiga(bin);
        if (riga == null) return;
        // "POST /frame?x=1 HTTP/1.1" yields method "POST" and path "/frame". The query is cut only
        // when '?' is not the first character.
        String[] parti = riga.split(" ");
        if (parti.length < 2) return;
        String metodo = parti[0].toUpperCase(Locale.ROOT);
        String percorso = parti[1];
        int q = percorso.indexOf('?');
        if (q > 0) percorso = percorso.substring(0, q);

        int lunghezza = 0;
        String h;
        // Reads header lines up to the blank line or end of stream and keeps only Content-Length.
        // A value that won't parse leaves 0, and a negative one also skips the body.
        while ((h = leggiRiga(bin)) != null && h.length() > 0) {
            int d = h.indexOf(':');
            if (d > 0) {
                String k = h.substring(0, d).trim().toLowerCase(Locale.ROOT);
                String v = h.substring(d + 1).trim();
                if (k.equals("content-length")) {
                    try { lunghezza = Integer.parseInt(v); } catch (Exception ignore) {}
                }
            }
        }

        byte[] corpo = null;
        if (lunghezza > 0) {
            // Above 4 MiB (4,194,304 bytes) it answers 413 without reading the body; rispondi's
            // reason phrase for 413 is "Error".
            if (lunghezza > 4 * 1024 * 1024) {
                rispondi(out, 413, "application/json", "{\"ok\":false,\"error\":\"frame troppo grande\"}", null);
                return;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream(lunghezza);
            byte[] b = new byte[8192];
            int letti = 0, n;
            // Reads in chunks of up to 8 KiB until the declared length is reached or the stream
            // ends. Content-Length 1000 followed by 600 bytes and a close gives a 600-byte body; a
            // stall throws the socket timeout out of gestisci.
            while (letti < lunghezza && (n = bin.read(b, 0, Math.min(b.length, lunghezza - letti))) > 0) {
                bo.write(b, 0, n);
                letti += n;
            }
            corpo = bo.toByteArray();
        }

        if (percorso.equals("/frame") || percorso.equals("/snapshot") || percorso.equals("/capture")) {
            // Any body under 500 bytes counts as missing; the bytes are never checked for JPEG
            // structure.
            if (corpo == null || corpo.length < 500) {
                frameKo.incrementAndGet();
                rispondi(out, 400, "application/json", "{\"ok\":false,\"error\":\"jpeg mancante\"}", null);
                return;
            }
            ultimoJpeg = corpo;
            ultimoJpegMs = System.currentTimeMillis();
            frameOk.incrementAndGet();
            // The forward is synchronous, so the doorbell's reply waits for it. Worst case with
            // all three candidates is 0.9+6 s twice plus 2.5+9 s, about 25.3 s.
            String esito = inoltra(corpo);
            rispondi(out, 200, "application/json", esito, null);
            return;
        }

        if (percorso.equals("/frame.jpg") || percorso.equals("/latest.jpg")) {
            byte[] j = ultimoJpeg;
            if (j == null) {
                rispondi(out, 404, "application/json", "{\"ok\":false,\"error\":\"nessun frame\"}", null);
                return;
            }
            rispondi(out, 200, "image/jpeg", null, j);
            return;
        }

        if (percorso.equals("/latest")) {
            // eta is -1 with no frame. The analysis text goes in raw, or as the literal null.
            long eta = (ultimoJpeg == null) ? -1 : System.currentTimeMillis() - ultimoJpegMs;
            String a = (ultimaAnalisi == null) ? "null" : ultimaAnalisi;
            String j = "{"
                + "\"ok\":" + (ultimoJpeg != null) + ","
                + "\"eta_ms\":" + eta + ","
                + "\"analisi_eta_ms\":" + (ultimaAnalisi == null ? -1 : (System.currentTimeMillis() - ultimaAnalisiMs)) + ","
                + "\"frame_url\":\"/frame.jpg\","
                + "\"analisi\":" + a
                + "}";
            rispondi(out, 200, "application/json", j, null);
            return;
        }

        if (percorso.equals("/status")) {
            rispondi(out, 200, "application/json", stato(), null);
            return;
        }

        // --- forma PC: stessi percorsi del server di analisi ---
        if (percorso.startsWith("/api/cam/pov/")) {
            // Any path under this prefix that ends in .jpg serves the last stored frame.
            if (percorso.endsWith(".jpg")) {
                byte[] j = ultimoJpeg;
                if (j == null) {
                    rispondi(out, 404, "application/json",
                        "{\"ok\":false,\"error\":\"nessun frame dal campanello\"}", null);
                    return;
                }
                rispondi(out, 200, "image/jpeg", null, j);
                return;
            }
            if (percorso.startsWith("/api/cam/pov/vision")) {
                // Pulls the vision object out of the stored response; the string "null" means
                // there is no analysis or no such object.
                String v = dentro(ultimaAnalisi, "vision");
                if (v.equals("null")) {
                    rispondi(out, 200, "application/json",
                        "{\"ok\":false,\"ponte\":\"telefono\",\"error\":\"nessuna analisi ancora\",\"eta_ms\":-1}", null);
                    return;
                }
                rispondi(out, 200, "application/json",
                    "{\"ok\":true,\"ponte\":\"telefono\",\"ts\":" + ultimaAnalisiMs
                    + ",\"eta_ms\":" + (System.currentTimeMillis() - ultimaAnalisiMs)
                    + ",\"vision\":" + v + "}", null);
                return;
            }
        }

        if (percorso.equals("/")) {
            rispondi(out, 200, "text/html; charset=utf-8",
                "<h1>Skylex ponte campanello</h1>"
                + "<p>Porta " + PORTA + ". Il campanello manda POST /frame, la pagina legge /latest e /frame.jpg.</p>",
                null);
            return;
        }
        // Everything else lands here, including /api/cam/pov/ paths that match neither branch.
        rispondi(out, 404, "application/json", "{\"ok\":false,\"error\":\"rotta sconosciuta\"}", null);
    }

    /**
     * Reads byte by byte, drops every CR and stops at LF. It returns null only at end of stream
     * with nothing read, so a blank line comes back as "" and ends the headers. ISO-8859-1 maps
     * each byte to one char.
     */
    private static String leggiRiga(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') bo.write(c);
        }
        if (c == -1 && bo.size() == 0) return null;
        return new String(bo.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void rispondi(OutputStream out, int codice, String tipo, String testo, byte[] binario)
            throws IOException {
        // Binary takes precedence over text; with both null the body is empty. Only 200, 404 and
        // 400 get their standard reason phrase.
        byte[] corpo = (binario != null) ? binario
            : (testo == null ? new byte[0] : testo.getBytes(StandardCharsets.UTF_8));
        String motivo = codice == 200 ? "OK" : codice == 404 ? "Not Found" : codice == 400 ? "Bad Request" : "Error";
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(codice).append(' ').append(motivo).append("\r\n");
        sb.append("Content-Type: ").append(tipo).append("\r\n");
        sb.append("Content-Length: ").append(corpo.length).append("\r\n");
        sb.append("Cache-Control: no-store\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        // Announces the close that the worker performs after this single response.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(corpo);
        out.flush();
    }

    // --- inoltro al PC ---

    private String inoltra(byte[] jpeg) {
        // Tries the candidates in order, and the first 200 whose body contains "ok":true wins.
        // Local hosts get raw JPEG with 0.9 s connect and 6 s read timeouts; the public host gets
        // JSON with 2.5 s and 9 s.
        String[] candidati = candidati();
        long t0 = System.currentTimeMillis();
        String ultimoErrore = "nessun indirizzo";
        for (String u : candidati) {
            HttpURLConnection c = null;
            boolean pub = u.startsWith("https://");
            try {
                URL url = new URL(u);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(pub ? 2500 : 900);
                c.setReadTimeout(pub ? 9000 : 6000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                byte[] corpo = pub ? corpoJson(jpeg) : jpeg;
                c.setFixedLengthStreamingMode(corpo.length);
                c.setRequestProperty("Content-Type", pub ? "application/json" : "image/jpeg");
                // Niente socket tenuti in vita: ogni frame e' un giro nuovo.
                c.setRequestProperty("Connection", "close");
                OutputStream os = c.getOutputStream();
                os.write(corpo);
                os.flush();
                os.close();
                int codice = c.getResponseCode();
                String testo = leggi(codice >= 400 ? c.getErrorStream() : c.getInputStream());
                // The check is a plain substring test, so the body must contain exactly "ok":true
                // with no space before true.
                if (codice == 200 && testo != null && testo.contains("\"ok\":true")) {
                    urlAnalisi = u;
                    ultimaAnalisi = testo;
                    ultimaAnalisiMs = System.currentTimeMillis();
                    analisiMs = ultimaAnalisiMs - t0;
                    // Se il locale ha funzionato, resta lui primo. Se e' stato
                    // internet, per 60 s si prova prima internet.
                    if (pub) localeMortoDa = System.currentTimeMillis();
                    else { localeMortoDa = 0; salvaUrl(u); }
                    Log.i(TAG, "frame inoltrato a " + u + " in " + analisiMs + " ms");
                    // For the internet route the whole response is embedded as vision; for a local
                    // host only its vision object is taken, or null.
                    return "{\"ok\":true,\"ponte\":\"telefono\",\"via\":\""
                        + (pub?"internet":"locale") + "\","
                        + "\"analisi_ms\":" + analisiMs
                        + ",\"vision\":" + (pub ? testo : dentro(testo, "vision")) + "}";
                }
                // Any other status, or a 200 without the marker, moves on to the next candidate,
                // keeping the status as the latest error.
                ultimoErrore = "http " + codice;
                Log.w(TAG, "analisi " + u + " -> http " + codice);
                analisiMs = System.currentTimeMillis() - t0;
            } catch (Throwable e) {
                ultimoErrore = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                Log.w(TAG, "analisi " + u + " -> " + ultimoErrore);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // After every candidate fails, only the last error is reported, after pulisci has made it
        // fit inside the JSON string.
        analisiMs = System.currentTimeMillis() - t0;
        return "{\"ok\":false,\"ponte\":\"telefono\",\"error\":\"analisi non raggiunta: "
            + pulisci(ultimoErrore) + "\"}";
    }

    /** Busta JSON per l'analisi pubblica: il frame in base64 con i suoi dati. */
    private static byte[] corpoJson(byte[] jpeg) {
        // NO_WRAP keeps the base64 on one line so it fits in a JSON string. The other fields are
        // constants and do not reflect the frame's real size.
        String b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
        String json = "{\"frame\":\"" + b64 + "\",\"cameraId\":0,\"sessionId\":\"campanello\","
            + "\"fast\":true,\"frame_w\":1280,\"frame_h\":720}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A saved URL counts only at 10+ characters. With none: [C0, C1, PUB]. If C1 was saved: [C1,
     * C0, PUB]. If another URL X was saved: [X, C1, PUB], and C0 drops out. Within 60 s of a
     * public success, PUB moves to the front.
     */
    private String[] candidati() {
        String salvato = pref().getString(CHIAVE_URL, null);
        boolean noto = salvato != null && salvato.length() >= 10;
        String primo = noto ? salvato : ANALISI_CANDIDATI[0];
        String secondo = (!noto || !salvato.equals(ANALISI_CANDIDATI[1]))
            ? ANALISI_CANDIDATI[1] : ANALISI_CANDIDATI[0];
        // If internet answered 30,000 ms ago the public URL goes first; from 60,000 ms on, local
        // goes first again.
        boolean localeMorto = localeMortoDa > 0 &&
            System.currentTimeMillis() - localeMortoDa < 60_000L;
        if (localeMorto) return new String[]{ANALISI_PUBBLICA, primo, secondo};
        return new String[]{primo, secondo, ANALISI_PUBBLICA};
    }

    private static final String CHIAVE_URL = "skylex_doorbell_analysis_url";
    private void salvaUrl(String u) {
        // apply() writes asynchronously; any error is ignored.
        try { pref().edit().putString(CHIAVE_URL, u).apply(); } catch (Exception ignore) {}
    }
    private SharedPreferences pref() {
        // Private preferences file that holds only the remembered analysis URL.
        return getSharedPreferences("skylex_doorbell", Context.MODE_PRIVATE);
    }

    /**
     * Reads until read() returns 0 or less, decodes the bytes as UTF-8 and always closes the
     * stream. It returns null for a null stream or any read error.
     */
    private static String leggi(InputStream is) {
        if (is == null) return null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try { is.close(); } catch (Exception ignore) {}
        }
    }

    /** Estrae l'oggetto di una chiave da una busta, senza librerie. */
    private static String dentro(String json, String chiave) {
        // Finds the key written exactly as "key": and then the first '{' after it, and walks to
        // the matching brace while skipping quoted text and escapes. {"vision":{"a":"}"}} gives
        // {"a":"}"}. If the value is not an object, the next '{' later in the text is taken
        // instead.
        if (json == null) return "null";
        int i = json.indexOf("\"" + chiave + "\":");
        if (i < 0) return "null";
        i = json.indexOf('{', i);
        if (i < 0) return "null";
        int prof = 0; boolean inStringa = false;
        for (int k = i; k < json.length(); k++) {
            char ch = json.charAt(k);
            if (inStringa) { if (ch == '\\') { k++; continue; } if (ch == '"') inStringa = false; continue; }
            if (ch == '"') inStringa = true;
            else if (ch == '{') prof++;
            else if (ch == '}') {
                prof--;
                if (prof == 0) return json.substring(i, k + 1);
            }
        }
        return "null";
    }

    /**
     * Backslashes become spaces, double quotes become apostrophes and CR/LF become spaces, so an
     * exception message can sit inside a JSON string literal.
     */
    private static String pulisci(String s) {
        if (s == null) return "";
        return s.replace("\\", " ").replace("\"", "'").replace("\n", " ").replace("\r", " ");
    }

    /**
     * Rileva l'hotspot del telefono: prima dalla configurazione di Android,
     * poi dall'indirizzo sull'interfaccia dell'hotspot.
     */
    private void rilevaHotspot() {
        // On API 30+ it first reads the SSID from the soft-AP configuration. If that gives
        // nothing, it falls back to looking for an IPv4 address on a hotspot-named interface. It
        // leaves apSsid and apErrore describing the outcome.
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) { apErrore = "wifi manager assente"; return; }

            // Prima la via piu' precisa: Android la dice da solo.
            Object cfg = null;
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    // A reflection failure records the error, but the interface check below still
                    // runs and may clear it.
                    cfg = WifiManager.class.getMethod("getSoftApConfiguration").invoke(wm);
                } catch (Throwable t) { apErrore = "metodo hotspot assente"; }
            }
            if (cfg != null) {
                try { apSsid = (String) cfg.getClass().getMethod("getSsid").invoke(cfg); }
                catch (Throwable t) { apSsid = null; }
                if (apSsid != null && apSsid.length() > 0) {
                    apErrore = null;
                    Log.i(TAG, "hotspot del telefono: " + apSsid);
                    return;
                }
                // The configuration had no SSID; the interface check can still override this.
                apErrore = "hotspot spento";
            }

            // Plan B: se ha un IP sull'interfaccia dell'hotspot, l'hotspot c'e'.
            String ip = ipHotspot();
            if (ip.length() > 0) {
                // An address was found without an SSID, so a fixed label fills in and /status
                // reports the hotspot as active.
                if (apSsid == null || apSsid.length() == 0) apSsid = "hotspot del telefono";
                apErrore = null;
                Log.i(TAG, "hotspot del telefono (interfaccia) " + ip);
                return;
            }

            // Nothing found: the SSID is cleared and an earlier error kept, otherwise the reason
            // is chosen by API level.
            apSsid = null;
            if (apErrore == null) {
                apErrore = Build.VERSION.SDK_INT < 30 ? "versione Android senza lettura hotspot"
                    : "hotspot spento";
            }
        } catch (Throwable t) {
            apErrore = "lettura hotspot: " + t.getClass().getSimpleName();
            Log.w(TAG, "hotspot: " + t);
        }
    }

    /** Sveglia il ponte. */
    public static void avvia(Context ctx) {
        try {
            Intent i = new Intent(ctx, SkylexDoorbellBridgeService.class);
            // From API 26 startForegroundService requires the service to call startForeground
            // promptly, which onCreate does first. A refused start is only logged.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) {
            Log.w(TAG, "avvio negato: " + t);
        }
    }
}
