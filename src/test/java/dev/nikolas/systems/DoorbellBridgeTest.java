package dev.nikolas.systems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiNetworkSpecifier;
import android.util.Base64;

import dev.nikolas.systems.stubs.DoorbellAnalysisStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** SkylexDoorbellBridgeService.avvia and the SkylexBleProvisioning it starts: one run (port 8123, BLE server
 *  and start-once state are process-wide), the analysis server a stub on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoorbellBridgeTest.HostGattServer.class)
public class DoorbellBridgeTest {

    /** Host Bluetooth: Robolectric's GATT server keeps no notifications; this one records them and its servers. */
    @Implements(BluetoothGattServer.class)
    public static class HostGattServer extends ShadowBluetoothGattServer {
        /**
         * Each GATT server that gets a service, in order of adding; ble() takes the last one,
         * which belongs to the second start. These are concurrent lists, so the test can read them
         * while other threads add.
         */
        static final List<BluetoothGattServer> opened = new CopyOnWriteArrayList<>();
        /**
         * Each notification as the characteristic UUID, a space and the value decoded as UTF-8,
         * for example the UUID followed by "OK Casa". ble() clears it before each message.
         */
        static final List<String> notified = new CopyOnWriteArrayList<>();
        @RealObject BluetoothGattServer real;

        /**
         * Records the server before delegating, so a server that never adds a service never
         * appears; bluetoothOffAtFirstStart relies on the list staying empty.
         */
        @Implementation @Override
        protected boolean addService(BluetoothGattService s) {
            opened.add(real);
            return super.addService(s);
        }

        /**
         * This is the byte-array notify variant from API 33: it keeps the text and reports success
         * without sending anything.
         */
        @Implementation(minSdk = 33)
        protected int notifyCharacteristicChanged(BluetoothDevice d, BluetoothGattCharacteristic c, boolean confirm, byte[] v) {
            notified.add(c.getUuid() + " " + new String(v, StandardCharsets.UTF_8));
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    @Test
    public void bridgeForwardsDoorbellFramesAndTakesWifiCredentialsOverBle() throws Exception {
        try (DoorbellAnalysisStub pc = new DoorbellAnalysisStub()) {
            // The analysis URL is set in the bridge's preferences before any start, so /status
            // later reports the stub's vision-frame path.
            AppHost.app().getSharedPreferences("skylex_doorbell", 0).edit()
                    .putString("skylex_doorbell_analysis_url", pc.url() + "/api/cam/pov/vision-frame").commit();
            AppHost.grant(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_ADVERTISE);
            // Runs before the Bluetooth-on start and leaves a stopped first run, so the second
            // avvia starts afresh.
            bluetoothOffAtFirstStart();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            SkylexDoorbellBridgeService.avvia(AppHost.app());
            SkylexDoorbellBridgeService svc = AppHost.runStarted(SkylexDoorbellBridgeService.class);
            try {
                routes(pc);
                ble();
            } finally {
                // onDestroy runs even when an assertion fails, so the bridge never outlives the
                // test body.
                svc.onDestroy();
            }
            // Checked after the service stops: every call the bridge made to the stub was either
            // the status probe or the frame post, and no other path.
            for (String r : pc.requests) assertTrue(r, r.equals("GET /status") || r.equals("POST /api/cam/pov/vision-frame"));
        }
    }

    /** Bluetooth off at the bridge's first start: no BLE server, so the next start (Bluetooth on) opens it. */
    private void bluetoothOffAtFirstStart() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SkylexDoorbellBridgeService.avvia(AppHost.app());
        SkylexDoorbellBridgeService first = AppHost.runStarted(SkylexDoorbellBridgeService.class);
        // With Bluetooth off the bridge still answers HTTP, and it reports its BLE side as
        // inactive.
        assertFalse(new JSONObject(http("GET", "/status", null).text()).getJSONObject("ble").getBoolean("attivo"));
        first.onDestroy();
        // Waits up to 5 s for each thread named skylex-doorbell-bridge, so the first run's thread
        // has ended before the second start.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("skylex-doorbell-bridge")) t.join(5000);
        // No service was added to any GATT server, so no BLE server was opened.
        assertTrue(HostGattServer.opened.isEmpty());
    }

    /** The doorbell's frame is forwarded and answered; the route table as the page and the doorbell read it. */
    private void routes(DoorbellAnalysisStub pc) throws Exception {
        // Before any frame arrives, the image route answers 404 and the vision route answers
        // ok=false.
        assertEquals(404, http("GET", "/frame.jpg", null).code);
        assertFalse(new JSONObject(http("GET", "/api/cam/pov/vision", null).text()).getBoolean("ok"));

        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        // Draws a gray texture with values 0 to 89 in each channel; for example, x=1, y=1 gives
        // (7+13)%90 = 20. This leaves the white block drawn next as the only bright area.
        for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, (x * 7 + y * 13) % 90 * 0x010101);
        // The white block spans x 100 to 139 and y 30 to 49. Its box is therefore [x, y, width,
        // height] = [100,30,40,20], as asserted below.
        for (int y = 30; y < 50; y++) for (int x = 100; x < 140; x++) img.setRGB(x, y, 0xFFFFFF);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        byte[] frame = jpg.toByteArray();

        Reply r = http("POST", "/frame", frame);
        assertEquals(200, r.code);
        JSONObject a = new JSONObject(r.text());
        // The bridge's answer is expected to mark the analysis with via "locale" and to carry the
        // stub's vision result.
        assertEquals("locale", a.getString("via"));
        JSONObject vision = a.getJSONObject("vision");
        assertEquals("[100,30,40,20]", vision.getJSONArray("objects").getJSONObject(0).getJSONArray("box").toString());

        // The same vision result is then stored: /latest holds it under analisi, and both image
        // routes return the JPEG bytes unchanged.
        assertEquals(vision.toString(), new JSONObject(http("GET", "/latest", null).text()).getJSONObject("analisi")
                .getJSONObject("vision").toString());
        assertArrayEquals(frame, http("GET", "/frame.jpg", null).body);
        assertArrayEquals(frame, http("GET", "/api/cam/pov/latest.jpg", null).body);
        assertEquals(vision.toString(), new JSONObject(http("GET", "/api/cam/pov/vision", null).text())
                .getJSONObject("vision").toString());
        JSONObject st = new JSONObject(http("GET", "/status", null).text());
        assertEquals(pc.url() + "/api/cam/pov/vision-frame", st.getString("analisi"));
        // frame_ok is expected to be 1 after the single post.
        assertEquals(1, st.getInt("frame_ok"));
        assertTrue(st.getJSONObject("ble").getBoolean("attivo"));

        // A 499-byte body posted to /snapshot is refused with 400 and the error "jpeg mancante";
        // unknown GET and POST paths get 404.
        Reply small = http("POST", "/snapshot", new byte[499]);
        assertEquals(400, small.code);
        assertEquals("jpeg mancante", new JSONObject(small.text()).getString("error"));
        assertEquals(404, http("GET", "/nope", null).code);
        assertEquals(404, http("POST", "/api/cam/pov/other", frame).code);
    }

    /** Credentials written to the NUS characteristic: plain with a 0 byte, "hwk"+Base64, and without an SSID. */
    private void ble() throws Exception {
        // The second start logs that it advertises under a name beginning with HWIPC-.
        assertTrue(ShadowLog.getLogsForTag("SkylexBle").stream().anyMatch(l -> l.msg.startsWith("in onda come HWIPC-")));
        // The last opened server is the one from the Bluetooth-on start.
        BluetoothGattServer server = HostGattServer.opened.get(HostGattServer.opened.size() - 1);
        ShadowBluetoothGattServer host = shadowOf(server);
        BluetoothGattCharacteristic nus = server.getService(SkylexBleProvisioning.SVC).getCharacteristic(SkylexBleProvisioning.CHR_WRITE);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:11:22");
        // The phone connects before any write.
        host.notifyConnection(phone);
        String notify = SkylexBleProvisioning.CHR_NOTIFY + " ";
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);

        // Each case holds the bytes to write, the expected SSID and the expected passphrase, and a
        // "|" marks where one write ends. Case 3 is sent as "PWD = x1y2z3 ; Wi", then "Fi=Garage",
        // then a lone NUL. So keys must be joined across writes, matched in any case, and trimmed
        // of spaces around the separators.
        String[][] cases = {
            { "wifi=Casa;pwd=segreta\0", "Casa", "segreta" },
            { "hwk" + Base64.encodeToString("wifi=Ufficio;pwd=chiave99".getBytes(), Base64.NO_WRAP), "Ufficio", "chiave99" },
            { "PWD = x1y2z3 ; Wi|Fi=Garage|\0", "Garage", "x1y2z3" },  // written in blocks; keys in any case
            { ("hwk" + Base64.encodeToString("wifi=Cantina;pwd=cantina-2024".getBytes(), Base64.NO_WRAP)).replaceAll("(.{20})", "$1|"),
                    "Cantina", "cantina-2024" },  // "hwk" message in 20-byte BLE packets
        };
        int id = 1;
        for (String[] c : cases) {
            HostGattServer.notified.clear();
            // Takes a snapshot of the callbacks registered before the write, so the loop below can
            // tell when the bridge has requested the network.
            Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
            for (String block : c[0].split("\\|")) {
                // Each block is its own write request with a fresh id and responseNeeded true.
                // ISO-8859-1 keeps one byte per char, NUL included.
                host.notifyOnCharacteristicWriteRequest(phone, id++, nus, false, true, 0, block.getBytes(StandardCharsets.ISO_8859_1));
            }
            // Exactly one notification is expected per message, once its last block arrives: "OK "
            // followed by the SSID.
            assertEquals(List.of(notify + "OK " + c[1]), HostGattServer.notified);
            // Polls up to 500 × 10 ms, about 5 s, until a callback that was not in the earlier set
            // shows up.
            for (int i = 0; i < 500 && before.containsAll(shadowOf(cm).getNetworkCallbacks()); i++) Thread.sleep(10);
            // The system's part: the network with that SSID and passphrase comes up and answers the request.
            NetworkCapabilities caps = new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(c[1]).setWpa2Passphrase(c[2]).build()).build();
            // The network id follows the request counter, so each case brings up a different
            // network.
            shadowOf(cm).setNetworkCapabilities(ShadowNetwork.newInstance(id), caps);
            AppHost.idle();
            // The report file gets one line for the received credentials and one for joining that
            // SSID.
            assertTrue(report().contains("ble-ricevuto: OK " + c[1] + "\n"));
            assertTrue(report().contains("hotspot: entrata in " + c[1] + "\n"));
        }
        // Every write in the loop asked for a response, so the number of responses equals the
        // requests sent, id - 1.
        assertEquals(id - 1, host.getResponses().size());

        HostGattServer.notified.clear();
        // A message with a password but no SSID, sent without asking for a response, is answered
        // by the notification ERR ssid assente and logged as the report's last line.
        host.notifyOnCharacteristicWriteRequest(phone, id, nus, false, false, 0, "pwd=segreta\0".getBytes());
        assertEquals(List.of(notify + "ERR ssid assente"), HostGattServer.notified);
        assertTrue(report().endsWith(" ble-ricevuto: ERR ssid assente\n"));
    }

    private static String report() throws Exception {
        // Reads the bridge's report whole from skylex-ble.txt in the app's files directory, fresh
        // on every call.
        return new String(Files.readAllBytes(new File(AppHost.app().getFilesDir(), "skylex-ble.txt").toPath()), StandardCharsets.UTF_8);
    }

    static final class Reply {
        int code;
        byte[] body;
        /**
         * Decodes the body as UTF-8; JSON replies are parsed from this text.
         */
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** An HTTP request to the bridge on the phone's port 8123, as the doorbell or the page sends it. */
    static Reply http(String method, String path, byte[] body) throws Exception {
        // Retries only refused connections, up to 251 more tries 20 ms apart (about 5 s), so a
        // listener still starting on another thread gets time. Any other failure propagates at
        // once.
        for (int tries = 0; ; tries++) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SkylexDoorbellBridgeService.PORTA + path).openConnection();
            try {
                c.setRequestMethod(method);
                c.setReadTimeout(10000);
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream os = c.getOutputStream()) { os.write(body); }
                }
                Reply r = new Reply();
                r.code = c.getResponseCode();
                // For codes of 400 and up, HttpURLConnection throws from getInputStream, so the
                // body is read from the error stream instead.
                try (InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream()) { r.body = in.readAllBytes(); }
                return r;
            } catch (java.net.ConnectException e) {
                if (tries > 250) throw e;
                Thread.sleep(20);
            } finally {
                // Every attempt disconnects, whether it succeeded or failed.
                c.disconnect();
            }
        }
    }
}
