/*
 * Tests the owner debug recorder of a debug build. Settings go through the bridge; the host starts
 * the recorder service, which pulls frames from GlassesStub into segment directories. Sync-now
 * uploads closed segments to OwnerSyncStub with a bearer token. svc is shared by record(), stop()
 * and the @After hook, which destroys a recorder still running at test end. The checks cover
 * segment rolling, event logs, home-SSID sync that skips the open segment and keeps refused files,
 * trimming past the byte budget, and the event-append rules in debug and release builds.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import dev.nikolas.systems.stubs.GlassesStub;
import dev.nikolas.systems.stubs.OwnerSyncStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Owner debug recording in a debug build: glasses frames from the GlassesStub, uploads to the OwnerSyncStub. */
@RunWith(RobolectricTestRunner.class)
public class OwnerDebugRecordTest {

    private static final String P = "EdithConsulting";
    private SpiderOwnerDebugRecorderService svc;
    private String syncUrl;

    @After
    public void stopRecorder() {
        // Destroys a recorder a test left running, so it stops writing segments; stop() sets svc
        // to null so this is skipped.
        if (svc != null) svc.onDestroy();
    }

    /**
     * Polls every 20 ms and throws an AssertionError naming the condition on timeout.
     */
    private static void await(String what, long ms, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }

    private static void ssid(String name) {
        WifiManager wm = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(name);
        shadowOf(wm).setConnectionInfo(wi);
    }

    /**
     * Any read error yields "", so a missing events file simply does not contain the searched
     * text.
     */
    private static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath())); } catch (Exception e) { return ""; }
    }

    /**
     * Segment directories as the app lists them; the tests treat index 0 as the oldest.
     */
    private static List<File> segments() {
        return SpiderOwnerDebugRecord.listSegments(SpiderOwnerDebugRecord.segmentsDir(AppHost.app()));
    }

    /** Debug build, glasses at the stub, recording on with these settings, recorder run by the host. */
    private AppHost record(GlassesStub glasses, OwnerSyncStub sync, long segmentMs, long budget) throws Exception {
        // Build type is set before the host starts.
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        syncUrl = sync.url() + "/";
        h.ok(P, "setGlassesUrl", new JSONObject().put("glasses_url", glasses.url()));
        // poll_ms 60 makes frames arrive often; the reply echoes the settings but only says
        // whether a token is set.
        JSONObject st = h.ok(P, "setOwnerDebugRecord", new JSONObject().put("enabled", true).put("home_ssid", "CasaLab")
                .put("sync_url", syncUrl).put("token", "tok-1").put("segment_ms", segmentMs).put("poll_ms", 60)
                .put("budget_bytes", budget));
        assertEquals("CasaLab", st.getString("home_ssid"));
        assertEquals(segmentMs, st.getLong("segment_ms"));
        assertEquals(60, st.getLong("poll_ms"));
        assertEquals(budget, st.getLong("budget_bytes"));
        assertTrue(st.getBoolean("sync_token_set"));
        svc = AppHost.runStarted(SpiderOwnerDebugRecorderService.class);
        return h;
    }

    /** Recording off (the page passes its sync settings again); the system stops the recorder. */
    private void stop(AppHost h) throws Exception {
        // Recording is turned off with the sync settings passed again, so a later sync-now can
        // still reach the stub with the token.
        h.ok(P, "setOwnerDebugRecord", new JSONObject().put("enabled", false).put("sync_url", syncUrl).put("token", "tok-1"));
        // onDestroy is called by hand as the system would; svc is cleared for @After, and the
        // sleep lets background writes settle.
        svc.onDestroy();
        svc = null;
        Thread.sleep(150);
    }

    @Test
    public void recordsFramesInSegmentsAndSyncsThemAtHome() throws Exception {
        try (GlassesStub glasses = new GlassesStub(); OwnerSyncStub sync = new OwnerSyncStub("tok-1")) {
            // 250 ms segments and a 1 GiB budget, so nothing is trimmed.
            AppHost h = record(glasses, sync, 250, 1L << 30);
            await("3 segments", 5000, () -> segments().size() >= 3);
            JSONObject st = h.ok(P, "getOwnerDebugRecordStatus", null);
            assertTrue(st.getBoolean("running"));
            assertTrue(st.getInt("segments") >= 3);
            assertTrue(st.getLong("bytes") > 0);
            assertTrue(glasses.requests.contains("/capture"));
            File first = segments().get(0);
            // Frames are stored as frame_*.jpg in their segment.
            assertTrue(first.list((d, n) -> n.startsWith("frame_") && n.endsWith(".jpg")).length > 0);

            String ev = new JSONObject().put("kind", "note").put("n", 7).toString();
            // The event lands in a segment's events.jsonl and in the global
            // owner_debug/events.jsonl.
            assertTrue(h.call(P, "ownerDebugAppendEvent", new JSONObject().put("event", ev)).getBoolean("success"));
            assertTrue(segments().stream().anyMatch(f -> read(new File(f, "events.jsonl")).contains("\"n\":7")));
            assertTrue(read(new File(AppHost.app().getFilesDir(), "owner_debug/events.jsonl")).contains("\"kind\":\"note\""));

            stop(h);
            int segs = segments().size();
            // Once at home with recording stopped, every segment is closed. The sync uploads at
            // least one file per segment, deletes each uploaded segment, and the status count
            // drops to 0.
            ssid("CasaLab");
            JSONObject r = h.ok(P, "ownerDebugSyncNow", null);
            assertTrue(r.toString(), r.getBoolean("ok"));
            assertTrue(r.getInt("uploaded") >= segs);
            assertEquals(r.getInt("uploaded"), sync.uploads.size());
            assertEquals(0, segments().size());
            assertEquals(0, h.ok(P, "getOwnerDebugRecordStatus", null).getInt("segments"));
            OwnerSyncStub.Upload u = sync.uploads.get(0);
            assertEquals("tok-1", u.bearer);
            // The first upload carries the token and comes from the oldest segment.
            assertEquals(first.getName(), u.segment);
            assertTrue(sync.uploads.stream().anyMatch(x -> x.name.equals("events.jsonl") && new String(x.body).contains("\"n\":7")));
        }
    }

    @Test
    public void syncOnlyOnHomeWifiNeverSendsTheOpenSegmentAndKeepsRefusedUploads() throws Exception {
        try (GlassesStub glasses = new GlassesStub(); OwnerSyncStub sync = new OwnerSyncStub("other-token")) {
            // A 60 s segment keeps one open segment for the whole test; the stub expects another
            // token, so tok-1 is refused.
            AppHost h = record(glasses, sync, 60_000, 1L << 30);
            await("a frame", 5000, () -> {
                List<File> s = segments();
                return s.size() == 1 && s.get(0).list().length > 0;
            });
            File open = segments().get(0);
            // The listed directory is the one the service is writing to.
            assertEquals(open, SpiderOwnerDebugRecorderService.openSegment());
            ssid("Bar-Guest");
            // Off the home SSID, sync fails with not_home_wifi before any request.
            JSONObject r = h.ok(P, "ownerDebugSyncNow", null);
            assertFalse(r.getBoolean("ok"));
            assertEquals("not_home_wifi", r.getString("error"));
            // at home while recording: the open segment stays and is not sent
            ssid("CasaLab");
            r = h.ok(P, "ownerDebugSyncNow", null);
            assertEquals(0, r.getInt("uploaded") + r.getInt("failed") + r.getInt("pending"));
            assertTrue(sync.requests.isEmpty());
            // closed now, but the server refuses the token: nothing is deleted
            stop(h);
            // Each file of the now closed segment is tried once and refused. The segment stays
            // pending with all its files, and the request names segment and file in its query.
            r = h.ok(P, "ownerDebugSyncNow", null);
            assertFalse(r.getBoolean("ok"));
            assertTrue(r.getInt("failed") > 0);
            assertEquals(1, r.getInt("pending"));
            assertTrue(sync.requests.get(0).startsWith("/upload?segment=" + open.getName() + "&name="));
            assertEquals(0, sync.uploads.size());
            assertTrue(open.exists() && open.list().length == r.getInt("failed"));
        }
    }

    @Test
    public void overBudgetOldestClosedSegmentsGo() throws Exception {
        try (GlassesStub glasses = new GlassesStub(); OwnerSyncStub sync = new OwnerSyncStub("tok-1")) {
            // Small frames keep each segment small enough that a few fit the 6 000-byte budget.
            glasses.width = 64;
            glasses.height = 48;
            AppHost h = record(glasses, sync, 150, 6_000);
            await("first segment", 3000, () -> !segments().isEmpty());
            // Waits until the first listed name changes, meaning the oldest segment was trimmed.
            String oldest = segments().get(0).getName();
            await("oldest trimmed", 8000, () -> {
                List<File> s = segments();
                return !s.isEmpty() && !s.get(0).getName().equals(oldest);
            });
            // Names are "seg_" plus a number; the newest must sort after the oldest's number plus
            // 900. Names are compared as strings, which matches numeric order while the digit
            // counts match.
            await("6 segments made", 8000, () -> {
                List<File> s = segments();
                return !s.isEmpty() && s.get(s.size() - 1).getName()
                        .compareTo("seg_" + (Long.parseLong(oldest.substring(4)) + 900)) > 0;
            });
            List<File> segs = segments();
            long closed = 0;
            // Only closed segments count toward the budget; the open one is left out.
            for (File f : segs) if (!f.equals(SpiderOwnerDebugRecorderService.openSegment())) closed += SpiderOwnerDebugRecord.sizeOf(f);
            assertTrue("closed segments fit the budget: " + closed, closed <= 6_000);
            assertTrue("the open segment stays", SpiderOwnerDebugRecorderService.openSegment().exists());
            assertTrue(h.ok(P, "getOwnerDebugRecordStatus", null).getBoolean("running"));
        }
    }

    @Test
    public void appendEventRulesAndReleaseBuild() throws Exception {
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        // Recording is off, so appending is refused with an error in the reply rather than a
        // rejection.
        h.ok(P, "setOwnerDebugRecord", new JSONObject().put("enabled", false).put("sync_url", "http://127.0.0.1:9"));
        assertEquals("disabled", h.ok(P, "ownerDebugAppendEvent", new JSONObject().put("event", "{}")).getString("error"));
        // Sets the enabled flag straight in prefs, so no recorder is started.
        SpiderOwnerDebugRecord.prefs(h.activity).edit().putBoolean("enabled", true).commit();
        // Text that is not valid JSON is rejected as bad_event.
        assertEquals("bad_event", h.rejected(P, "ownerDebugAppendEvent", new JSONObject().put("event", "{oops")));
        // recorder not running: the event still goes to the global log
        assertTrue(h.call(P, "ownerDebugAppendEvent", new JSONObject().put("event", "{\"a\":1}")).getBoolean("success"));
        assertTrue(new File(AppHost.app().getFilesDir(), "owner_debug/events.jsonl").length() > 0);

        // In a release build each recorder call is rejected with debug_only, whatever its
        // parameters.
        AppHost.debugBuild(false);
        assertEquals("debug_only", h.rejected(P, "setOwnerDebugRecord", new JSONObject().put("enabled", true).put("sync_url", "http://127.0.0.1:9")));
        assertEquals("debug_only", h.rejected(P, "ownerDebugAppendEvent", new JSONObject().put("event", "{}")));
        assertEquals("debug_only", h.rejected(P, "ownerDebugSyncNow", null));
    }
}
