/*
 * Exercises four app parts under Robolectric through their public static calls and the view's own
 * drawing: the telemetry log of JSON lines, the per-SSID password store, the camera overlay that
 * draws detection boxes, and the native tool's readiness flag. Each test takes the app context
 * from AppHost and checks results by reading the log file back, comparing returned values, or
 * recording what the view draws on an overriding Canvas.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import syroMex.Jni.ProtoTool;

/** SkylexRaccolta, SpiderWifiVault, RiquadriCam and ProtoTool, through their own public calls. */
@RunWith(RobolectricTestRunner.class)
public class BuiltPartsTest {

    @Test
    public void raccoltaWritesTheStartOnceThenReopeningsAndRotatesPast8Mb() throws Exception {
        Context app = AppHost.app();
        // The first call logs avvio_app and the second logs riapertura_app, so the file holds four
        // lines after the two writes that follow.
        SkylexRaccolta.avvia(app);
        SkylexRaccolta.avvia(app);
        SkylexRaccolta.scrivi(app, "{\"evento\":\"prova\",\"n\":1}");
        SkylexRaccolta.scrivi(app, "riga \"uno\"\ndue");
        File f = SkylexRaccolta.fileTelemetria(app);
        List<String> lines = Files.readAllLines(f.toPath());
        assertEquals(4, lines.size());
        JSONObject start = new JSONObject(lines.get(0));
        assertEquals("avvio_app", start.getString("evento"));
        // The start event carries the SDK level the run reports, which this test expects to be 35.
        assertEquals(35, start.getInt("android"));
        assertEquals("riapertura_app", new JSONObject(lines.get(1)).getString("evento"));
        JSONObject kept = new JSONObject(lines.get(2));
        assertEquals("prova", kept.getString("evento"));
        assertEquals(1, kept.getInt("n"));
        // A line that is already JSON keeps its own fields and gains a "ricevuto" field.
        assertTrue(kept.has("ricevuto"));
        // Text that is not JSON is wrapped as {"riga": ...}, with its double quotes turned into
        // single quotes and its newline into a space: riga "uno", a newline, then due becomes riga
        // 'uno' due.
        assertEquals("riga 'uno' due", new JSONObject(lines.get(3)).getString("riga"));

        long max = 8L * 1024 * 1024;
        // Padding the file to exactly the 8 MB cap reaches the limit without writing 8 MB of
        // lines.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(max); }
        SkylexRaccolta.scrivi(app, "al tetto");
        File old = new File(SkylexRaccolta.cartella(app), "telemetria.1.jsonl");
        // A file at exactly the cap is not rotated yet, so this write goes on and pushes the
        // length past the cap.
        assertFalse(old.exists());
        long full = f.length();
        assertTrue(full > max);
        SkylexRaccolta.scrivi(app, "oltre");
        // The file is now over the cap, so this write first moves the whole current file to
        // telemetria.1.jsonl with its length unchanged, then starts a new file.
        assertEquals(full, old.length());
        // The new file holds only the one line written after rotation.
        assertEquals("oltre", new JSONObject(String.join("", Files.readAllLines(f.toPath()))).getString("riga"));
    }

    @Test
    public void raccoltaKeepsBackslashesAndTabsOfPlainText() throws Exception {
        Context app = AppHost.app();
        // The Java literal is C:\Users\nik, a tab, then log; the backslashes and the tab must come
        // back unchanged from the JSON line.
        SkylexRaccolta.scrivi(app, "C:\\Users\\nik\tlog");
        List<String> lines = Files.readAllLines(SkylexRaccolta.fileTelemetria(app).toPath());
        assertEquals("C:\\Users\\nik\tlog", new JSONObject(lines.get(lines.size() - 1)).getString("riga"));
    }

    @Test
    public void wifiVaultKeepsPasswordsPerSsid() throws Exception {
        Context app = AppHost.app();
        SpiderWifiVault.put(app, "Casa", "vecchia");
        SpiderWifiVault.put(app, "Casa", "segreta");
        // An empty password is stored, but has() reports false for it.
        SpiderWifiVault.put(app, "Ospiti", "");
        // Neither an empty SSID nor a null password ends up stored, as the listing below shows.
        SpiderWifiVault.put(app, "", "x");
        SpiderWifiVault.put(app, "Nulla", null);
        assertEquals("segreta", SpiderWifiVault.get(app, "Casa"));
        assertTrue(SpiderWifiVault.has(app, "Casa"));
        assertEquals("", SpiderWifiVault.get(app, "Ospiti"));
        assertFalse(SpiderWifiVault.has(app, "Ospiti"));
        assertFalse(SpiderWifiVault.has(app, "Ignota"));
        // This is an exact text comparison, so both the key order and the empty Ospiti value
        // matter.
        assertEquals("{\"Casa\":\"segreta\",\"Ospiti\":\"\"}", SpiderWifiVault.listJson(app).toString());
        String[] ssids = SpiderWifiVault.ssids(app);
        // The order of the returned SSIDs is not fixed, so the array is sorted before comparing.
        Arrays.sort(ssids);
        assertArrayEquals(new String[] { "Casa", "Ospiti" }, ssids);
    }

    /** Frame 100x100 on a 200x100 view at 1.5 dp: a weapon box, an object box without a label, a box 0 px wide. */
    @Test
    @Config(qualifiers = "hdpi")
    public void boxesAreDrawnInTheirColourWithTheirLabelInEachScaling() {
        RiquadriCam view = new RiquadriCam(AppHost.app());
        view.layout(0, 0, 200, 100);
        // Each box takes five ints: left, top, width, height in frame pixels, then a kind (1 is
        // drawn red, 0 green). The third box is 0 px wide and must draw nothing.
        int[] d = { 10, 40, 20, 20, 1, 60, 60, 30, 30, 0, 5, 5, 0, 10, 1 };
        String[] t = { "pistola", " ", "x" };
        String red = "#ffff2b2b", green = "#ff37ff8b";
        // Each row holds the dp flag, the scaling mode and the two expected outlines. Fill
        // example: the scale is max(200/100, 100/100) = 2, which makes the frame 200 px tall, so
        // 50 px are cut at the top; the first box (10,40,20,20) maps to 20,80-50=30,60,70. In the
        // dp row the mode is ignored and every value is multiplied by 1.5.
        Object[][] modes = {
            { false, 1, "20,30,60,70" + red, "120,70,180,130" + green },   // fill: scale 2, crop top/bottom
            { false, 2, "60,40,80,60" + red, "110,60,140,90" + green },    // fit: scale 1, centred
            { false, 0, "20,40,60,60" + red, "120,60,180,90" + green },    // stretch: 2 x 1
            { true, 1, "15,60,45,90" + red, "90,90,135,135" + green },     // already in dp
        };
        for (Object[] m : modes) {
            view.dati(d, 100, 100, t, (Boolean) m[0], (Integer) m[1]);
            List<String> boxes = new ArrayList<>(), labels = new ArrayList<>();
            view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
                @Override public void drawRect(float l, float tp, float r, float b, Paint p) {
                    // Only stroked rectangles are recorded, so filled shapes are not counted as
                    // boxes; the colour is recorded as ARGB hex.
                    if (p.getStyle() == Paint.Style.STROKE) boxes.add(Math.round(l) + "," + Math.round(tp) + "," + Math.round(r) + "," + Math.round(b) + "#" + Integer.toHexString(p.getColor()));
                    super.drawRect(l, tp, r, b, p);
                }
                @Override public void drawText(String s, float x, float y, Paint p) {
                    labels.add(s + "#" + Integer.toHexString(p.getColor()));
                    super.drawText(s, x, y, p);
                }
            });
            // The row is the failure message, so a mismatch names the scaling mode that failed.
            assertEquals(Arrays.toString(m), Arrays.asList(m[2], m[3]), boxes);
            // The blank label is drawn as "oggetto", and the zero-width box draws no label.
            assertEquals(Arrays.asList("pistola" + red, "oggetto" + green), labels);
        }
    }

    @Test
    public void protoToolIsNotReadyWithoutItsNativeLibrary() {
        assertFalse(ProtoTool.pronto());
        // Without the native library, errore holds the UnsatisfiedLinkError text, which must name
        // Encrypt.
        assertTrue(ProtoTool.errore, ProtoTool.errore.startsWith("UnsatisfiedLinkError: ") && ProtoTool.errore.contains("Encrypt"));
    }
}
