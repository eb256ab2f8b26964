/*
 * Tests for the plugin named by P, driven through AppHost calls that either answer (ok) or are
 * refused (rejected), and through listen and awaitEvents for its events. The first test works
 * against Robolectric's ConnectivityManager shadow. It checks that prepare registers two network
 * callbacks, that capability changes on a Wi-Fi and a cellular network come back as netchange
 * events, and that stop unregisters the callbacks. The other two tests fetch from a local EchoStub
 * with the http and bytes methods and check the length cap, HTTP error answers and connection
 * failures.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import dev.nikolas.systems.stubs.EchoStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;

/** SkylexCamNet holds a Wi-Fi and a cellular network, reports their changes, and fetches over them. */
@RunWith(RobolectricTestRunner.class)
public class SkylexCamNetTest {

    /**
     * Plugin name passed to every AppHost call in this class.
     */
    private static final String P = "SkylexCamNet";

    /**
     * Every network built here has internet and not-VCN-managed plus the given transports; caps()
     * with no arguments leaves a network with no transport, which the first test uses to stand for
     * losing Wi-Fi.
     */
    private static NetworkCapabilities caps(int... transports) {
        NetworkCapabilities.Builder b = new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        for (int t : transports) b.addTransportType(t);
        return b.build();
    }

    @Test
    public void prepareHoldsWifiAndCellularReportsNetchangeAndStopReleasesThem() throws Exception {
        AppHost h = AppHost.start();
        ShadowConnectivityManager host = shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Counts callbacks already registered, so the later checks stay correct whatever the app
        // registers at startup.
        int before = host.getNetworkCallbacks().size();
        // Listening before prepare ensures the first netchange event is captured.
        String ev = h.listen(P, "netchange");
        JSONObject r = h.ok(P, "prepare", null);
        assertEquals("prepare", r.getString("motivo"));
        assertFalse(r.getBoolean("cam") || r.getBoolean("cloud"));
        // A second prepare must not register more callbacks: after two calls the count is still
        // before + 2.
        h.ok(P, "prepare", null);
        assertEquals(before + 2, host.getNetworkCallbacks().size());

        // Two distinct network handles that the shadow can report capabilities for.
        Network wifi = ShadowNetwork.newInstance(701), cell = ShadowNetwork.newInstance(702);
        // Setting capabilities fires the registered callbacks; the Wi-Fi network is reported under
        // rete "cam".
        host.setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI));
        List<JSONObject> e = h.awaitEvents(ev, 1, 5000);
        assertEquals("cam", e.get(0).getString("rete"));
        assertTrue(e.get(0).getBoolean("attiva") && e.get(0).getBoolean("cam"));
        assertFalse(e.get(0).getBoolean("cloud"));
        // The cellular network is reported under rete "cloud".
        host.setNetworkCapabilities(cell, caps(NetworkCapabilities.TRANSPORT_CELLULAR));
        e = h.awaitEvents(ev, 2, 5000);
        assertEquals("cloud", e.get(1).getString("rete"));
        JSONObject s = h.ok(P, "status", null);
        assertTrue(s.getBoolean("cam") && s.getBoolean("cloud"));
        // The status's evento names the last change; passing it as the message shows the actual
        // value on failure.
        assertTrue(s.getString("evento"), s.getString("evento").startsWith("cloud:on@"));

        // the Wi-Fi network is lost: the cellular one stays held
        host.setNetworkCapabilities(wifi, caps());
        // awaitEvents returns the whole list so far, so index 2 is the third event.
        e = h.awaitEvents(ev, 3, 5000);
        assertEquals("cam", e.get(2).getString("rete"));
        assertFalse(e.get(2).getBoolean("attiva") || e.get(2).getBoolean("cam"));
        assertTrue(e.get(2).getBoolean("cloud"));

        JSONObject stop = h.ok(P, "stop", null);
        assertFalse(stop.getBoolean("cam") || stop.getBoolean("cloud"));
        // After stop the callback count is back to the starting one.
        assertEquals(before, host.getNetworkCallbacks().size());
        host.setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI));
        // Waits only 300 ms for a fourth event and expects none: changes after stop are not
        // reported.
        assertEquals(3, h.awaitEvents(ev, 4, 300).size());
    }

    @Test
    public void httpAndBytesReachTheServerOverTheDefaultRoute() throws Exception {
        AppHost h = AppHost.start();
        try (EchoStub stub = new EchoStub()) {
            // EchoStub answers with the method and path, as the body assertion below shows.
            JSONObject r = h.ok(P, "http", new JSONObject().put("url", stub.url() + "/cam/status"));
            assertTrue(r.getBoolean("ok"));
            assertEquals(200, r.getInt("status"));
            assertEquals("GET /cam/status", r.getString("body"));
            // No network was prepared in this test, so rete is false.
            assertFalse(r.getBoolean("rete"));
            assertTrue(r.getLong("ms") >= 0);

            JSONObject b = h.ok(P, "bytes", new JSONObject().put("url", stub.url() + "/bytes/3000"));
            assertEquals(200, b.getInt("status"));
            assertEquals(3000, b.getInt("len"));
            byte[] got = Base64.decode(b.getString("b64"), Base64.NO_WRAP);
            // Byte i of the stub's answer is 'a' + i % 26: for i = 2999, 2999 % 26 = 9, so 'j'.
            assertEquals((byte) ('a' + 2999 % 26), got[2999]);

            // Both a missing options object and an empty url are refused with url_mancante.
            assertEquals("url_mancante", h.rejected(P, "http", null));
            assertEquals("url_mancante", h.rejected(P, "bytes", new JSONObject().put("url", "")));
        }
    }

    @Test
    public void httpPostsItsBodyCapsLongBodiesAndAnswersErrors() throws Exception {
        AppHost h = AppHost.start();
        try (EchoStub stub = new EchoStub()) {
            // Non-ASCII characters check that the POST body goes out and comes back as UTF-8
            // unchanged.
            String body = "{\"città\":\"è\"}";
            JSONObject r = h.ok(P, "http", new JSONObject().put("url", stub.url() + "/x").put("method", "POST").put("body", body));
            assertEquals(body, r.getString("body"));

            // the text body stops at 64 KiB (one read past it at most); bytes keeps the whole answer
            int len = h.ok(P, "http", new JSONObject().put("url", stub.url() + "/bytes/200000")).getString("body").length();
            // 64 * 1024 = 65536 and the bound is 65536 + 8192 = 73728, leaving room for one extra
            // read past the cap.
            assertTrue("len " + len, len >= 64 * 1024 && len < 64 * 1024 + 8192);
            assertEquals(200000, h.ok(P, "bytes", new JSONObject().put("url", stub.url() + "/bytes/200000")).getInt("len"));

            // an HTTP error still answers ok with its status and body
            JSONObject nf = h.ok(P, "http", new JSONObject().put("url", stub.url() + "/none?status=404"));
            assertTrue(nf.getBoolean("ok"));
            assertEquals(404, nf.getInt("status"));
            // Only the path is echoed, not the query string.
            assertEquals("GET /none", nf.getString("body"));
            JSONObject nb = h.ok(P, "bytes", new JSONObject().put("url", stub.url() + "/bytes/10?status=404"));
            assertEquals(404, nb.getInt("status"));
            // Ten bytes of the stub's pattern, 'a' through 'j'.
            assertEquals("abcdefghij", new String(Base64.decode(nb.getString("b64"), Base64.NO_WRAP), "UTF-8"));
        }
        // nothing listens any more: ok false, status -1 and the error
        String dead = "http://127.0.0.1:" + freePort() + "/x";
        // A 1000 ms timeout keeps the failed connection attempt short.
        JSONObject e = h.ok(P, "http", new JSONObject().put("url", dead).put("timeout", 1000));
        assertFalse(e.getBoolean("ok"));
        assertEquals(-1, e.getInt("status"));
        // The error text includes the exception's class name.
        assertTrue(e.getString("errore"), e.getString("errore").contains("ConnectException"));
        JSONObject eb = h.ok(P, "bytes", new JSONObject().put("url", dead).put("timeout", 1000));
        assertEquals(-1, eb.getInt("status"));
        // On a failed fetch, bytes answers with an empty payload.
        assertEquals(0, eb.getInt("len"));
    }

    /**
     * Binding port 0 gets a free loopback port; the socket closes on return, so nothing listens
     * there.
     */
    private static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); }
    }
}
