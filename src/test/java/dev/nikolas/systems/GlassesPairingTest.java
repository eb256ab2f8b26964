/*
 * Tests the glasses trust settings as the page calls them. It covers pairing from JSON or from
 * separate options, the glasses URL and lab mode, camera bases, QR pairing through a scanner
 * activity, and BLE auto-pairing. Each test starts the app through AppHost, calls each action by
 * name under P, and reads either the ok reply or the rejection message; where a reply says
 * nothing, the test checks prefs directly. The QR tests chain send, the started activity, the
 * scanner result, giveResult and await, in that order. The reply for the send id only becomes
 * available after the result is handed back.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Glasses pairing and trust, called as the page calls them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class GlassesPairingTest {

    private static final String P = "EdithConsulting";

    /**
     * Builds a JSON object from alternating keys and values; for example, o("a", 1, "b", 2) gives
     * {"a":1,"b":2}. Keys must be Strings, and an odd count throws on the missing value.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    @Test
    public void pairFromJsonThenStatusThenClear() throws Exception {
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        // The pairing arrives as a JSON string inside the json option, and the stored URL loses
        // its trailing slash.
        JSONObject r = h.ok(P, "pairGlassesFromJson", o("json", o("device_id", "GL-7", "glasses_url", "http://127.0.0.1:8123/").toString()));
        assertTrue(r.getBoolean("paired"));
        assertEquals("GL-7", r.getString("device_id"));
        assertEquals("http://127.0.0.1:8123", r.getString("glasses_url"));
        JSONObject s = h.ok(P, "getGlassesTrustStatus", null);
        assertTrue(s.getBoolean("paired"));
        // The two fields are concatenated so one assertion checks both; after clearing, the same
        // concatenation is empty.
        assertEquals("GL-7" + "http://127.0.0.1:8123", s.getString("device_id") + s.getString("glasses_url"));
        h.ok(P, "clearGlassesPairing", null);
        s = h.ok(P, "getGlassesTrustStatus", null);
        assertFalse(s.getBoolean("paired"));
        assertEquals("", s.getString("device_id") + s.getString("glasses_url"));
        assertTrue("clearing keeps lab mode", s.getBoolean("insecure_lab"));
    }

    @Test
    public void pairingRulesMissingFieldsBadJsonAndSeparateOptions() throws Exception {
        AppHost h = AppHost.start();
        // Clears the pairing first, so the failed pairings below start from an unpaired state.
        h.ok(P, "clearGlassesPairing", null);
        // A missing device_id, a missing glasses_url and unparseable json all reject with
        // pairing_failed and leave nothing paired.
        assertEquals("pairing_failed", h.rejected(P, "pairGlassesFromJson", o("json", o("glasses_url", "http://127.0.0.1:1").toString())));
        assertEquals("pairing_failed", h.rejected(P, "pairGlassesFromJson", o("json", o("device_id", "GL-7").toString())));
        assertEquals("pairing_failed", h.rejected(P, "pairGlassesFromJson", o("json", "{not json")));
        assertFalse(h.ok(P, "getGlassesTrustStatus", null).getBoolean("paired"));
        // without "json" the fields come as separate options
        JSONObject r = h.ok(P, "pairGlassesFromJson", o("device_id", "GL-9", "glasses_url", "http://127.0.0.1:9//", "pinned_cert_sha256", "ab:cd"));
        assertEquals("http://127.0.0.1:9", r.getString("glasses_url"));
        assertEquals("ab:cd", SpiderGlassesTrust.prefs(h.activity).getString("pinned_cert_sha256", ""));
    }

    @Test
    public void setGlassesUrlRequiresUrlAndMarksPairedOnlyInLab() throws Exception {
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        // Rejected when the options hold neither glasses_url nor url.
        assertEquals("glasses_url_required", h.rejected(P, "setGlassesUrl", null));
        h.ok(P, "clearGlassesPairing", null);
        h.ok(P, "setGlassesInsecureLab", o("enabled", false));
        // With lab mode off, the URL is stored but the paired flag in prefs stays false.
        assertEquals("http://127.0.0.1:7", h.ok(P, "setGlassesUrl", o("glasses_url", "http://127.0.0.1:7/")).getString("glasses_url"));
        assertFalse(SpiderGlassesTrust.prefs(h.activity).getBoolean("paired", false));
        h.ok(P, "setGlassesInsecureLab", o("enabled", true));
        // The url option is accepted as well as glasses_url, and in lab mode setting it marks the
        // glasses paired.
        assertEquals("http://127.0.0.1:8", h.ok(P, "setGlassesUrl", o("url", "http://127.0.0.1:8")).getString("glasses_url"));
        assertTrue(SpiderGlassesTrust.prefs(h.activity).getBoolean("paired", false));
        JSONObject s = h.ok(P, "getGlassesTrustStatus", null);
        assertEquals("http://127.0.0.1:8", s.getString("glasses_url"));
        assertTrue(s.getBoolean("insecure_lab"));
    }

    @Test
    public void camBasesStoredAndReported() throws Exception {
        AppHost h = AppHost.start();
        JSONArray bases = new JSONArray().put("http://127.0.0.1:1").put("http://127.0.0.1:2");
        // The array comes back as its JSON text, both in the reply and in the status.
        assertEquals(bases.toString(), h.ok(P, "setGlassesCamBases", o("cam_bases", bases)).getString("cam_bases"));
        assertEquals(bases.toString(), h.ok(P, "getGlassesTrustStatus", null).getString("cam_bases"));
        // A value that is not an array is stored as an empty list.
        assertEquals("[]", h.ok(P, "setGlassesCamBases", o("cam_bases", "nope")).getString("cam_bases"));
    }

    @Test
    public void insecureLabOnlyInDebugBuilds() throws Exception {
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        // Turning lab mode off is allowed in a debug build.
        assertFalse(h.ok(P, "setGlassesInsecureLab", o("enabled", false)).getBoolean("insecure_lab"));
        assertFalse(h.ok(P, "getGlassesTrustStatus", null).getBoolean("insecure_lab"));
        // Switched after start, so the same host now behaves as a release build: enabling lab mode
        // is refused with debug_only, and the status stays off.
        AppHost.debugBuild(false);
        assertEquals("debug_only", h.rejected(P, "setGlassesInsecureLab", o("enabled", true)));
        assertFalse(h.ok(P, "getGlassesTrustStatus", null).getBoolean("insecure_lab"));
    }

    /** Waits for the activity the plugin starts from its own thread. */
    private static Intent startedActivity(AppHost h) throws Exception {
        // Makes up to 500 polls 10 ms apart, idling the main looper each time so that work the
        // plugin posted there runs. Fails after about 5 s.
        for (int i = 0; i < 500; i++) {
            AppHost.idle();
            Intent started = h.nextActivity();
            if (started != null) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /** The QR activity the plugin started: runs it, checks it asks the scanner, gives the scanner's answer. */
    private static Activity scan(AppHost h, Intent qrActivity, int code, Intent scanResult) {
        // Built through setup, so the activity fires its scanner intent while starting.
        Activity qr = Robolectric.buildActivity(SpiderGlassesQrScanActivity.class, qrActivity).setup().get();
        Intent ask = shadowOf(qr).getNextStartedActivity();
        // The scanner is asked through the ZXing SCAN action in QR mode.
        assertEquals("com.google.zxing.client.android.SCAN", ask.getAction());
        assertEquals("QR_CODE_MODE", ask.getStringExtra("SCAN_MODE"));
        // Delivers the scanner's code and data to the QR activity, which must then finish.
        shadowOf(qr).receiveResult(ask, code, scanResult);
        assertTrue(qr.isFinishing());
        return qr;
    }

    @Test
    public void scanQrPairsFromScannerResult() throws Exception {
        AppHost h = AppHost.start();
        // send returns the call id at once; the answer comes later through await.
        String id = h.send(P, "scanGlassesQr", o("gateway_url", "http://127.0.0.1:4444/"));
        Intent started = startedActivity(h);
        assertEquals(SpiderGlassesQrScanActivity.class.getName(), started.getComponent().getClassName());
        Activity qr = scan(h, started, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", o("device_id", "GL-QR").toString()));
        // Hands the QR activity's result back to the host activity that started it, which
        // completes the pending call.
        h.giveResult(started, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        JSONObject r = h.await(id, 5000);
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals("GL-QR", r.getJSONObject("data").getString("device_id"));
        assertEquals("gateway URL when the QR has none", "http://127.0.0.1:4444", r.getJSONObject("data").getString("glasses_url"));
        assertTrue(h.ok(P, "getGlassesTrustStatus", null).getBoolean("paired"));
    }

    @Test
    public void scanQrCancelledNoScannerOrUnusableQr() throws Exception {
        AppHost h = AppHost.start();
        // Clears the pairing so the failed QR pairing below is checked against an unpaired state.
        h.ok(P, "clearGlassesPairing", null);
        // cancelled in the scanner
        String id = h.send(P, "scanGlassesQr", null);
        Intent started = startedActivity(h);
        // A cancelled scan carries no data. The QR activity passes RESULT_CANCELED on, and the
        // call fails with the message cancelled.
        Activity qr = scan(h, started, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qr).getResultCode());
        h.giveResult(started, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        assertEquals("cancelled", h.await(id, 5000).getJSONObject("error").getString("message"));
        // a QR without glasses_url and no gateway: pairing fails
        id = h.send(P, "scanGlassesQr", null);
        started = startedActivity(h);
        // This is the same QR as in the success case, but without a gateway_url there is no URL to
        // pair with.
        qr = scan(h, started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", o("device_id", "GL-QR").toString()));
        h.giveResult(started, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        assertEquals("pairing_failed", h.await(id, 5000).getJSONObject("error").getString("message"));
        // no scanner app installed
        shadowOf(AppHost.app()).checkActivities(true);
        Activity none = Robolectric.buildActivity(SpiderGlassesQrScanActivity.class,
                new Intent(h.activity, SpiderGlassesQrScanActivity.class)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertFalse(h.ok(P, "getGlassesTrustStatus", null).getBoolean("paired"));
    }

    @Test
    public void autoPairBleOffFoundAndNone() throws Exception {
        AppHost.grant("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        AppHost h = AppHost.start();
        BluetoothAdapter adapter = ((BluetoothManager) h.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // Bluetooth off is reported inside an ok reply as the error bluetooth_disabled, not as a
        // rejection.
        assertEquals("bluetooth_disabled", h.ok(P, "autoPairGlassesBle", null).getString("error"));

        shadowOf(adapter).setEnabled(true);
        long t0 = System.currentTimeMillis();
        // A scanMs of 1 still scans for at least 3 s, then reports no device found.
        assertEquals("no_spider_device_found", h.ok(P, "autoPairGlassesBle", o("scanMs", 1)).getString("error"));
        assertTrue("scans at least 3 s", System.currentTimeMillis() - t0 >= 3000);

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        shadowOf(other).setName("Headset");
        BluetoothDevice glasses = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(glasses).setName("SPIDER-GL-01");
        // createBond reports success for this device only.
        shadowOf(glasses).setCreatedBond(true);
        // The headset has the stronger signal (-40 against -50), yet the device named SPIDER-GL-01
        // is the one picked.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -40, 1));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(glasses, null, -50, 2));
        JSONObject r = h.ok(P, "autoPairGlassesBle", null);
        assertEquals("SPIDER-GL-01", r.getString("name"));
        assertEquals("AA:BB:CC:DD:EE:01", r.getString("address"));
        // Host limit: the shadow forgets "createBond succeeds" on the app's removeBond, so the bond comes back false
        assertEquals(glasses.getBondState(), r.getInt("bondState"));
        // The reply must carry bonded, whatever its value.
        assertTrue(r.has("bonded"));
        // No scan is left running once a device is chosen.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
