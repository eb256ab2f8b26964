/*
 * Exposes to the Capacitor web layer HTTP and raw-byte requests that can be pinned either to a
 * Wi-Fi network or to a cellular network with Internet, both obtained through
 * ConnectivityManager.requestNetwork. prepare registers the two callbacks, which store the granted
 * Network handles in volatile fields and push a netchange event carrying a status snapshot; stop
 * unregisters them and clears the handles. http and bytes run on a three-thread pool, pick the
 * handle named by via, and fall back to the default network when it is absent. Until prepare has
 * run, every request goes over the default route.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "SkylexCamNet")
public class SkylexCamNetPlugin extends Plugin {

    private static final String TAG = "SkylexCamNet";
    /**
     * Cap of 64 KiB on text bodies read by leggi; reading stops after the first 4096-byte chunk
     * that reaches it, so up to 4095 extra bytes can slip in, at most 69631 in total.
     */
    private static final int TETTO_CORPO = 64 * 1024;

    /**
     * Three workers: at most three http or bytes calls run at once, and further ones wait in the
     * queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    /**
     * Written by the network callbacks and read by pool threads, hence volatile; null means no
     * granted network, which makes apri use the default route.
     */
    private volatile Network reteCam = null;   // rete Wi-Fi
    private volatile Network reteCloud = null; // rete cellulare con Internet
    private ConnectivityManager.NetworkCallback cbCam = null;
    private ConnectivityManager.NetworkCallback cbCloud = null;
    /**
     * Last transition as text such as "cam:off@" followed by epoch millis; empty until the first
     * callback fires.
     */
    private String ultimoEvento = "";

    private ConnectivityManager cm() {
        Context ctx = getContext();
        if (ctx == null) return null;
        return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Only the first matching transport in this order is reported, so a network with both Wi-Fi
     * and VPN transports is labelled "wifi".
     */
    private String tipoRete(NetworkCapabilities nc) {
        if (nc == null) return "nessuna";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        return "altra";
    }

    /**
     * Any failure or a missing telephony service gives an empty string, so the snapshot always
     * carries a string here.
     */
    private String operatore() {
        try {
            Context ctx = getContext();
            if (ctx == null) return "";
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String n = tm.getNetworkOperatorName();
            return n == null ? "" : n;
        } catch (Exception e) { return ""; }
    }

    /**
     * cam and cloud reflect the requested networks, while attiva, validata and internet describe
     * the system's current default network, which may be neither of them; if the capability lookup
     * throws, those three fall back to empty and false.
     */
    private JSObject stato(String motivo) {
        JSObject o = new JSObject();
        o.put("motivo", motivo);
        o.put("cam", reteCam != null);
        o.put("cloud", reteCloud != null);
        o.put("operatore", operatore());
        o.put("evento", ultimoEvento);
        try {
            ConnectivityManager gestore = cm();
            // A null nc makes tipoRete answer "nessuna" and leaves both flags false.
            NetworkCapabilities nc = gestore == null ? null : gestore.getNetworkCapabilities(gestore.getActiveNetwork());
            o.put("attiva", tipoRete(nc));
            o.put("validata", nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            o.put("internet", nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        } catch (Exception e) {
            o.put("attiva", "");
            o.put("validata", false);
            o.put("internet", false);
        }
        return o;
    }

    /**
     * Runs on the callback threads; ultimoEvento is updated before the snapshot so the event
     * carries its own transition, and the snapshot's attiva (default network type) is then
     * overwritten with this network's on/off boolean.
     */
    private void annuncia(String rete, boolean attiva) {
        ultimoEvento = rete + (attiva ? ":on" : ":off") + "@" + System.currentTimeMillis();
        JSObject ev = stato("netchange");
        ev.put("rete", rete);
        ev.put("attiva", attiva);
        try { notifyListeners("netchange", ev); }
        catch (Exception e) { Log.w(TAG, "notifyListeners: " + e.getMessage()); }
    }

    private void avvia() {
        ConnectivityManager m = cm();
        // A non-null cbCam skips the whole registration, so repeated prepare calls do not stack
        // callbacks; stop clears it to allow registering again.
        if (m == null || cbCam != null) return;
        cbCam = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { reteCam = n; annuncia("cam", true); }
            @Override public void onLost(Network n) {
                // The handle is cleared only if the lost network is the stored one, so a late loss
                // of an older network keeps a newer handle; the event still reports the surviving
                // state.
                if (n.equals(reteCam)) reteCam = null;
                annuncia("cam", reteCam != null);
            }
        };
        NetworkRequest richiestaCam = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // The requested Wi-Fi network is not made the process default; traffic uses it only
        // through Network.openConnection in apri.
        m.requestNetwork(richiestaCam, cbCam);
        cbCloud = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { reteCloud = n; annuncia("cloud", true); }
            @Override public void onLost(Network n) {
                // Same rule as for the cam handle: only the stored network is cleared.
                if (n.equals(reteCloud)) reteCloud = null;
                annuncia("cloud", reteCloud != null);
            }
        };
        // Cellular with the INTERNET capability, so the cloud path has its own route while the
        // Wi-Fi request is held for the cam path.
        NetworkRequest richiestaCloud = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        m.requestNetwork(richiestaCloud, cbCloud);
    }

    /**
     * "cloud" selects the cellular handle and any other via the Wi-Fi one; if that handle is null
     * or openConnection throws, the default network is used without notice. Connect and read
     * timeouts share one value.
     */
    private URLConnection apri(String url, String via, int timeoutMs) throws Exception {
        URL indirizzo = new URL(url);
        Network n = "cloud".equals(via) ? reteCloud : reteCam;
        URLConnection c = null;
        if (n != null) {
            try { c = n.openConnection(indirizzo); } catch (Exception ignored) {}
        }
        if (c == null) c = indirizzo.openConnection(); // rete di default
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        return c;
    }

    /**
     * A null stream, such as an absent error stream, yields an empty string; otherwise the stream
     * is always closed and the bytes are decoded as UTF-8.
     */
    private String leggi(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        int tot = 0;
        try {
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                tot += n;
                if (tot >= TETTO_CORPO) break;
            }
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return new String(bo.toByteArray(), "UTF-8");
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        try {
            // Registration errors from ConnectivityManager become a rejection carrying their
            // message.
            avvia();
            call.resolve(stato("prepare"));
        } catch (Exception e) {
            call.reject("prepare_failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(stato("status"));
    }

    @PluginMethod
    public void http(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.length() == 0) { call.reject("url_mancante"); return; }
        // Defaults: the cam path, GET, and 2500 ms for both connect and read.
        final String via = call.getString("via", "cam");
        final String method = call.getString("method", "GET");
        final String body = call.getString("body");
        final int timeout = call.getInt("timeout", 2500);
        // Network I/O leaves the plugin thread; the worker always resolves the call and never
        // rejects it, with ok telling the outcome.
        pool.execute(() -> {
            long t0 = System.currentTimeMillis();
            JSObject r = new JSObject();
            r.put("via", via);
            URLConnection conn = null;
            try {
                conn = apri(url, via, timeout);
                // Reports whether the requested handle existed at this moment, not whether apri
                // actually routed through it.
                r.put("rete", "cloud".equals(via) ? reteCloud != null : reteCam != null);
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection) conn;
                    h.setRequestMethod(method);
                    // Redirects come back as their 3xx status instead of being followed.
                    h.setInstanceFollowRedirects(false);
                    // A non-empty body is sent as JSON with a fixed Content-Length in UTF-8 bytes;
                    // for example {"a":1} is sent as 7 bytes.
                    if (body != null && body.length() > 0) {
                        byte[] b = body.getBytes("UTF-8");
                        h.setDoOutput(true);
                        h.setRequestProperty("Content-Type", "application/json");
                        h.setFixedLengthStreamingMode(b.length);
                        OutputStream os = h.getOutputStream();
                        os.write(b);
                        os.flush();
                        os.close();
                    }
                    int code = h.getResponseCode();
                    // From 400 upward the body is read from the error stream, so a 404 page still
                    // returns with ok true; only exceptions set ok false.
                    InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
                    r.put("status", code);
                    r.put("body", leggi(in));
                    h.disconnect();
                } else {
                    // Non-HTTP schemes report status 0.
                    r.put("status", 0);
                    r.put("body", leggi(conn.getInputStream()));
                }
                r.put("ok", true);
            } catch (Exception e) {
                if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
                r.put("ok", false);
                // -1 separates failures such as a timeout, a refused connection or a malformed URL
                // from any HTTP status.
                r.put("status", -1);
                r.put("errore", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            // Covers the whole attempt, connection and reading included.
            r.put("ms", System.currentTimeMillis() - t0);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void bytes(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.length() == 0) { call.reject("url_mancante"); return; }
        final String via = call.getString("via", "cloud");
        final int timeout = call.getInt("timeout", 2500);
        final int tetto = 4 * 1024 * 1024; // 4 MB
        pool.execute(() -> {
            long t0 = System.currentTimeMillis();
            JSObject r = new JSObject();
            r.put("via", via);
            URLConnection conn = null;
            try {
                conn = apri(url, via, timeout);
                r.put("rete", "cloud".equals(via) ? reteCloud != null : reteCam != null);
                InputStream in;
                int code = 0;
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection h = (HttpURLConnection) conn;
                    h.setRequestMethod("GET");
                    h.setInstanceFollowRedirects(true);
                    code = h.getResponseCode();
                    in = code >= 400 ? h.getErrorStream() : h.getInputStream();
                } else {
                    in = conn.getInputStream();
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n, tot = 0;
                if (in != null) {
                    try {
                        // Same early stop as leggi: the last 8192-byte chunk can carry the total
                        // up to 8191 bytes past the 4 MB cap.
                        while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n); tot += n; if (tot >= tetto) break; }
                    } finally {
                        try { in.close(); } catch (Exception ignored) {}
                    }
                }
                byte[] dati = bo.toByteArray();
                r.put("status", code);
                // len counts raw bytes; the Base64 text is about four thirds of that, since every
                // 3 bytes become 4 characters.
                r.put("len", dati.length);
                r.put("b64", Base64.encodeToString(dati, Base64.NO_WRAP));
                r.put("ok", true);
                if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
            } catch (Exception e) {
                if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
                r.put("ok", false);
                r.put("status", -1);
                r.put("len", 0);
                r.put("b64", "");
                r.put("errore", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            r.put("ms", System.currentTimeMillis() - t0);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Without a prior prepare both callbacks are null, and only the clearing and the snapshot
        // take effect.
        try {
            ConnectivityManager m = cm();
            if (m != null) {
                if (cbCam != null) m.unregisterNetworkCallback(cbCam);
                if (cbCloud != null) m.unregisterNetworkCallback(cbCloud);
            }
        } catch (Exception e) { Log.w(TAG, "stop: " + e.getMessage()); }
        // Clearing cbCam lets a later prepare register again; with both handles null, later
        // requests fall back to the default network.
        cbCam = null; cbCloud = null; reteCam = null; reteCloud = null;
        call.resolve(stato("stop"));
    }
}
