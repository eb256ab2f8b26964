/*
 * Fetches single JPEG frames from the glasses' camera HTTP endpoints. Candidate bases come from
 * the stored camera base list, or from the paired glasses URL when that list is empty. The base
 * that last answered is moved to the front. capture does the GET, pinning TLS to the stored
 * certificate hash when one exists. On success it records the base and the X-Cam-Id header in
 * volatile fields shared between calls. The two public entry points differ in gating, timeouts and
 * which bases they try.
 */
package dev.nikolas.systems;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Frame JPEG dagli occhiali: GET <base>/capture (header X-Cam-Id facoltativo). */
public class SpiderGlassesFrameClient {

    private final Context ctx;
    /**
     * Written only after a successful capture; bases() uses it to try that base first next time.
     */
    private volatile String lastGoodBase = null;
    private volatile int lastCamId = -1;

    public SpiderGlassesFrameClient(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** Camera dell'ultimo frame, -1 se sconosciuta. */
    public int lastCamId() {
        return lastCamId;
    }

    /** Solo con occhiali accoppiati o in modalità lab; prova per prima la base che ha risposto l'ultima volta. */
    public byte[] captureJpegTrusted() {
        // Neither paired nor in lab mode: returns null without any network request.
        if (!SpiderGlassesTrust.isPaired(ctx) && !SpiderGlassesTrust.insecureLab(ctx)) return null;
        for (String base : bases()) {
            // Fixed 2.5 s connect and read timeouts per base, with no pause between bases.
            byte[] jpg = capture(base, 2500);
            if (jpg != null) return jpg;
        }
        return null;
    }

    /** Basi LAN (salvo cellOnly), poi il tunnel; pausa retryDelayMs tra i tentativi. */
    public byte[] captureJpegLatched(String tunnelUrl, boolean cellOnly, int timeoutMs, int retryDelayMs) {
        List<String> tries = new ArrayList<>();
        // With cellOnly the LAN bases are skipped, so only the tunnel is tried.
        if (!cellOnly) tries.addAll(bases());
        // The tunnel always goes last. E.g. two LAN bases plus a tunnel give three tries with two
        // pauses between them.
        if (tunnelUrl != null && !tunnelUrl.isEmpty()) tries.add(SpiderGlassesTrust.senzaSlash(tunnelUrl));
        for (int i = 0; i < tries.size(); i++) {
            if (i > 0 && retryDelayMs > 0) {
                // An interrupt during a pause gives up and returns null.
                try { Thread.sleep(retryDelayMs); } catch (InterruptedException e) { return null; }
            }
            byte[] jpg = capture(tries.get(i), timeoutMs);
            if (jpg != null) return jpg;
        }
        return null;
    }

    private List<String> bases() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(SpiderGlassesTrust.getCamBasesJson(ctx));
            for (int i = 0; i < a.length(); i++) {
                String b = SpiderGlassesTrust.senzaSlash(a.optString(i, ""));
                // Trailing slashes are stripped and empty or duplicate entries skipped, keeping
                // the stored order.
                if (!b.isEmpty() && !out.contains(b)) out.add(b);
            }
        } catch (Exception ignored) {}
        if (out.isEmpty()) {
            String g = SpiderGlassesTrust.getGlassesUrl(ctx);
            if (!g.isEmpty()) out.add(g);
        }
        String good = lastGoodBase;
        // remove succeeds only if that base is still in the current list, so a base dropped from
        // the settings is not brought back.
        if (good != null && out.remove(good)) out.add(0, good);
        return out;
    }

    private byte[] capture(String base, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/capture").openConnection();
            // The pin is read from preferences on every request, so a new pairing applies at once.
            String pin = SpiderGlassesTrust.prefs(ctx).getString("pinned_cert_sha256", "");
            if (c instanceof HttpsURLConnection && pin != null && !pin.isEmpty()) {
                pinTo((HttpsURLConnection) c, pin);
            }
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            // Any status other than 200 counts as no frame.
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            }
            // An empty body counts as a failure, so neither lastGoodBase nor lastCamId changes.
            if (bos.size() == 0) return null;
            int cam = -1;
            try {
                String h = c.getHeaderField("X-Cam-Id");
                // A missing or non-numeric header leaves cam at -1, which still replaces the
                // previous id.
                if (h != null) cam = Integer.parseInt(h.trim());
            } catch (Exception ignored) {}
            lastCamId = cam;
            lastGoodBase = base;
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Accetta solo il certificato il cui SHA-256 (hex) è quello salvato nel pairing. */
    private static void pinTo(HttpsURLConnection c, String pinHex) throws Exception {
        // Removes colons and lowercases, so "AB:CD:…" compares equal to the lowercase hex built
        // below.
        final String want = pinHex.replace(":", "").toLowerCase(Locale.ROOT);
        TrustManager tm = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws java.security.cert.CertificateException {
                try {
                    // Hashes the leaf certificate's DER encoding and compares the 64 lowercase hex
                    // digits with the pin. Any mismatch or error falls through to the exception.
                    byte[] d = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    StringBuilder sb = new StringBuilder();
                    for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b));
                    if (sb.toString().equals(want)) return;
                } catch (Exception ignored) {}
                throw new java.security.cert.CertificateException("certificato occhiali non riconosciuto");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext sc = SSLContext.getInstance("TLS");
        // The custom trust manager applies only to this connection, through its own socket
        // factory.
        sc.init(null, new TrustManager[] { tm }, null);
        c.setSSLSocketFactory(sc.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
    }
}
