/*
 * Exercises media-vault pairing and sync through the bridge, against an in-memory provider under
 * the "media" authority, a simulated Wi-Fi SSID and a VaultStub server. Each sync is started by a
 * bridge call but finishes in a worker. The test therefore reads its outcome from the latest log
 * line under the vault tag, parsed as JSON after a "sync: " prefix. Media bodies are deterministic
 * byte patterns, so uploads can be compared byte for byte. The tests cover one upload per item,
 * pairing and token rules, the home-SSID rule and overlapping runs.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;

import dev.nikolas.systems.stubs.VaultStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

/** Media vault through the bridge, with the host's MediaStore and Wi-Fi and a vault stub. */
@RunWith(RobolectricTestRunner.class)
public class MediaVaultTest {

    /** The host's MediaStore: images and videos of the "media" authority, kept in SQLite, files served by openFile. */
    public static class HostMediaStore extends ContentProvider {
        /**
         * In-memory database from create(null), holding one table per media kind; it lives as long
         * as the provider.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[] { "images", "video" })
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, mime_type TEXT, body BLOB)");
            return true;
        }

        /**
         * _id is an INTEGER PRIMARY KEY and gets assigned ascending per table, so setUp gives
         * images ids 1, 2, 3 and VID_1 id 1.
         */
        void add(String table, String name, long added, String mime, byte[] body) {
            ContentValues v = new ContentValues();
            v.put("_display_name", name);
            v.put("date_added", added);
            v.put("mime_type", mime);
            v.put("body", body);
            db.insert(table, null, v);
        }

        /**
         * Takes the table from path segment 1 and the id from the last one, so
         * /external/images/media/5 reads images row 5. Returns null when there is no row, and
         * decodes the body as ISO-8859-1, which maps each byte to one char so openFile can restore
         * the exact bytes.
         */
        private String column(Uri uri, String col) {
            try (Cursor c = db.query(uri.getPathSegments().get(1), new String[] { col }, "_id = ?",
                    new String[] { uri.getLastPathSegment() }, null, null, null)) {
                return c.moveToFirst() ? (col.equals("body") ? new String(c.getBlob(0), java.nio.charset.StandardCharsets.ISO_8859_1) : c.getString(0)) : null;
            }
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Passes the caller's projection, selection and sort straight to the table named in
            // the path, with no grouping.
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
        }

        @Override public String getType(Uri uri) { return column(uri, "mime_type"); }

        /**
         * Copies the row's body into a temp file and opens it read-only whatever mode is asked
         * for; the file is removed at JVM exit.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File f = File.createTempFile("media", ".bin");
                f.deleteOnExit();
                Files.write(f.toPath(), column(uri, "body").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile may only throw FileNotFoundException, so write failures are wrapped in
                // it.
                throw new java.io.FileNotFoundException(e.toString());
            }
        }

        /**
         * The app is only expected to read: insert throws, while delete and update change nothing
         * and report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private VaultStub vault;
    private HostMediaStore media;
    private AppHost h;

    /**
     * Deterministic per name: byte i is the name's hash plus 31·i, truncated to 8 bits, so every
     * file has reproducible distinct content.
     */
    private static byte[] bytes(String name, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (name.hashCode() + i * 31);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        // The stub accepts only this token.
        vault = new VaultStub("tok-9");
        // Registered before AppHost starts, so the app resolves the "media" authority to this
        // provider.
        media = Robolectric.setupContentProvider(HostMediaStore.class, "media");
        // date_added rises 1000–1003 across both tables, which is the upload order the first test
        // expects; sizes run from 300 to 150 000 bytes.
        media.add("images", "IMG_1.jpg", 1000, "image/jpeg", bytes("IMG_1.jpg", 5000));
        media.add("images", "IMG_2.jpg", 1001, "image/jpeg", bytes("IMG_2.jpg", 70_000));
        media.add("video", "VID_1.mp4", 1002, "video/mp4", bytes("VID_1.mp4", 150_000));
        media.add("images", "IMG_3.png", 1003, "image/png", bytes("IMG_3.png", 300));
        // The phone starts on the home SSID used by pair().
        wifi("Casa");
        h = AppHost.start();
    }

    @After
    public void tearDown() {
        vault.close();
    }

    private static void wifi(String ssid) {
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        shadowOf(AppHost.app().getSystemService(WifiManager.class)).setConnectionInfo(wi);
    }

    private JSONObject pair(String token) throws Exception {
        // Pairing JSON as the page gets it; home_ssid is Casa, matching setUp.
        JSONObject j = new JSONObject().put("device_id", "PH-1").put("url", vault.url() + "/").put("token", token).put("home_ssid", "Casa");
        return h.ok("EdithConsulting", "pairSkylexMediaVault", new JSONObject().put("json", j.toString()));
    }

    /** Runs one sync as the page does and waits for the worker's logged result. */
    private JSONObject sync() throws Exception {
        // Counts existing log lines, so the wait ends at this sync's line.
        int before = ShadowLog.getLogsForTag("SkylexMediaVault").size();
        assertTrue(h.ok("EdithConsulting", "runSkylexMediaVaultSync", null).getBoolean("started"));
        return awaitRuns(before + 1);
    }

    /**
     * Waits up to 10 s for n log lines under the tag, then asserts exactly n, so an extra run also
     * fails; returns the latest result.
     */
    private static JSONObject awaitRuns(int n) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowLog.getLogsForTag("SkylexMediaVault").size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SkylexMediaVault");
        assertEquals(n, logs.size());
        return new JSONObject(logs.get(n - 1).msg.substring("sync: ".length()));
    }

    @Test
    public void pairedOnHomeWifiSyncUploadsNewMediaOnceWithTheToken() throws Exception {
        JSONObject p = pair("tok-9");
        assertTrue(p.getBoolean("enabled"));
        assertEquals("PH-1", p.getString("deviceId"));
        JSONObject st = h.ok("EdithConsulting", "getSkylexMediaVaultStatus", null);
        assertTrue(st.getBoolean("enabled") && st.getBoolean("onHomeWifi"));
        assertEquals("PH-1", st.getString("deviceId"));

        assertEquals(4, sync().getInt("uploaded"));
        // Object names are device id plus display name, uploaded in date_added order across images
        // and video.
        assertEquals(java.util.Arrays.asList("PH-1/IMG_1.jpg", "PH-1/IMG_2.jpg", "PH-1/VID_1.mp4", "PH-1/IMG_3.png"), vault.uploads);
        assertArrayEquals(bytes("VID_1.mp4", 150_000), vault.files.get("PH-1/VID_1.mp4"));
        assertArrayEquals(bytes("IMG_3.png", 300), vault.files.get("PH-1/IMG_3.png"));

        // Nothing is uploaded twice; only a newly added item goes up next, appended at index 4.
        assertEquals(0, sync().getInt("uploaded"));
        assertEquals(4, vault.uploads.size());
        media.add("video", "VID_2.mp4", 1010, "video/mp4", bytes("VID_2.mp4", 900));
        assertEquals(1, sync().getInt("uploaded"));
        assertEquals("PH-1/VID_2.mp4", vault.uploads.get(4));
    }

    @Test
    public void pairingNeedsJsonDeviceAndUrlAndSyncNeedsAPairing() throws Exception {
        assertEquals("vault_not_paired", h.rejected("EdithConsulting", "runSkylexMediaVaultSync", null));
        assertEquals("json_required", h.rejected("EdithConsulting", "pairSkylexMediaVault", null));
        // Missing device id, empty url and unparsable text all fail with the same code.
        for (String bad : new String[] { "{\"url\":\"http://127.0.0.1:9\"}", "{\"device_id\":\"PH-1\",\"url\":\"\"}", "not json" })
            assertEquals("vault_pairing_failed", h.rejected("EdithConsulting", "pairSkylexMediaVault", new JSONObject().put("json", bad)));
        JSONObject st = h.ok("EdithConsulting", "getSkylexMediaVaultStatus", null);
        assertFalse(st.getBoolean("enabled"));
        // Unpaired status reports an empty device id.
        assertEquals("", st.getString("deviceId"));
    }

    @Test
    public void onlyTheHomeSsidSyncsAndRefusedUploadsStayPending() throws Exception {
        pair("tok-9");
        wifi("Ufficio");
        // On another SSID the status is not home, and the sync reports an error before uploading
        // anything.
        assertFalse(h.ok("EdithConsulting", "getSkylexMediaVaultStatus", null).getBoolean("onHomeWifi"));
        assertEquals("not_home_wifi", sync().getString("error"));
        assertTrue(vault.uploads.isEmpty());

        wifi("Casa");
        // Re-pairing replaces the token; after the refused run, pairing again with the right token
        // still uploads all four, so refused items stay pending.
        pair("wrong");
        JSONObject r = sync();
        assertEquals(0, r.getInt("uploaded"));
        assertEquals(1, vault.refused);
        pair("tok-9");
        assertEquals(4, sync().getInt("uploaded"));
        assertEquals(4, vault.files.size());
    }

    @Test
    public void aSecondRunWhileOneIsGoingStartsNoOtherSync() throws Exception {
        pair("tok-9");
        // Each upload is slowed by 300 ms, so the first run is still going when the second call
        // arrives.
        vault.delayMs = 300;
        int before = ShadowLog.getLogsForTag("SkylexMediaVault").size();
        h.ok("EdithConsulting", "runSkylexMediaVaultSync", null);
        h.ok("EdithConsulting", "runSkylexMediaVaultSync", null);
        assertEquals(4, awaitRuns(before + 1).getInt("uploaded"));
        Thread.sleep(400);
        assertEquals(before + 1, ShadowLog.getLogsForTag("SkylexMediaVault").size());
        assertEquals(4, new HashSet<>(vault.uploads).size());
        assertEquals(4, vault.uploads.size());
        // A later sync finds everything uploaded.
        assertEquals(0, sync().getInt("uploaded"));
    }
}
