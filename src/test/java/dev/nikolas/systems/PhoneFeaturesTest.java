/*
 * Exercises the plugin's phone features under Robolectric. Each test calls plugin methods through
 * an AppHost and checks the answers and what the shadowed Android services recorded, such as
 * permission dialogs, started activities, sent SMS, spoken text, media keys and sensor listeners.
 * Calls made with ok are answered at once. Calls made with send are collected later with await, so
 * a test can act while the call is pending, for example by answering a dialog or posting a sensor
 * event. Some tests depend on state kept for the whole process, such as the speaker's engine and
 * the permission sets already asked, so they use unique tags or fresh hosts.
 */
package dev.nikolas.systems;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.CellInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import dev.nikolas.systems.stubs.SmsInboxStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The EdithConsulting plugin's phone features, called from the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFeaturesTest {
    /**
     * Plugin name given to every bridge call in this class.
     */
    static final String P = "EdithConsulting";

    /**
     * Builds a JSONObject from alternating key/value arguments, so o("limit", 2) gives
     * {"limit":2}; keys must be Strings, and an odd count throws on the last key.
     */
    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    /** Polls (idling the main looper) until the value is there; fails after 5 s. */
    static <T> T until(Supplier<T> s) {
        long end = System.currentTimeMillis() + 5000;
        // A value counts as present when it is non-null and not Boolean.FALSE, so a Boolean
        // supplier waits for true and an object supplier waits for non-null.
        for (T v; System.currentTimeMillis() < end; ) {
            // Idling first lets work posted to the main thread run before each check.
            AppHost.idle();
            if ((v = s.get()) != null && !Boolean.FALSE.equals(v)) return v;
            // An interrupt leaves the loop early and ends in the same timeout error.
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The unchecked cast lets the variable the caller assigns to pick the service class; a
     * mismatch fails with ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T sys(Context c, String name) {
        return (T) c.getSystemService(name);
    }

    /**
     * Returns the last permission request the activity made, or null if there was none; tests use
     * assertSame on it to show that no new dialog was raised.
     */
    static ShadowActivity.PermissionsRequest dialog(AppHost h) {
        return shadowOf(h.activity).getLastRequestedPermission();
    }

    /** The app in front with its window focused, as the system gives it after launch. */
    static AppHost front() throws Exception {
        AppHost h = AppHost.start();
        // Only the tests that expect a permission dialog start this way; the others use plain
        // AppHost.start().
        h.controller.windowFocusChanged(true);
        return h;
    }

    @Test
    public void e1PermissionsStatusDialogInFrontDeferredBehindAndSettingsPages() throws Exception {
        AppHost h = front();
        // With nothing granted, the sms flag reads false.
        assertFalse(h.ok(P, "getPermissionsStatus", null).getJSONObject("status").getBoolean("sms"));
        AppHost.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        assertTrue(h.ok(P, "getPermissionsStatus", null).getJSONObject("status").getBoolean("sms"));

        // While the activity is paused, the request is answered at once with rinviato and no
        // dialog is opened.
        h.controller.pause();
        assertTrue(h.ok(P, "requestAllPermissions", null).optBoolean("rinviato"));
        assertNull(dialog(h));

        h.controller.resume();
        // Sent rather than ok because the answer waits for the user's reply to the dialog; the
        // empty event list below shows nothing has been answered yet.
        String id = h.send(P, "requestAllPermissions", null);
        ShadowActivity.PermissionsRequest d = until(() -> dialog(h));
        // The essential set asked here is exactly these two permissions in this order, even though
        // the SMS pair was granted above.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(d.requestedPermissions));
        assertTrue(h.events(id).isEmpty());
        // Granted in the shadow first so a later permission check sees it; the result array only
        // tells the activity what the user chose.
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        h.activity.onRequestPermissionsResult(d.requestCode, d.requestedPermissions, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED });
        assertTrue(h.await(id, 5000).getJSONObject("data").getJSONObject("status").getBoolean("microphone"));

        // A fresh host, because the next test shows that the same host raises no life-guard dialog
        // after the first dialog.
        AppHost g = front();
        id = g.send(P, "requestLifeGuardPermissions", null);
        ShadowActivity.PermissionsRequest lg = until(() -> dialog(g));
        // containsAll, so the requested set may hold more than these four.
        assertTrue(Arrays.asList(lg.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BODY_SENSORS, Manifest.permission.ACCESS_FINE_LOCATION)));
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission is
        // reported granted.
        g.activity.onRequestPermissionsResult(lg.requestCode, lg.requestedPermissions, new int[lg.requestedPermissions.length]);
        assertTrue(g.await(id, 5000).getBoolean("success"));

        // Each kind opens its own settings screen; nextActivity yields the intent of the next
        // started activity.
        g.ok(P, "openPermissionSettings", o("kind", "notifications"));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, g.nextActivity().getAction());
        g.ok(P, "openPermissionSettings", o("kind", "health"));
        assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", g.nextActivity().getAction());
        // The sms kind falls back to this app's details page, addressed by its package URI.
        g.ok(P, "openPermissionSettings", o("kind", "sms"));
        Intent app = g.nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:dev.nikolas.systems", app.getDataString());
    }

    @Test
    public void permissionDialogIsAskedOnceNotWhileOneIsOpenAndNotWithinTheCooldown() throws Exception {
        AppHost h = front();
        String id = h.send(P, "requestAllPermissions", null);
        // The first dialog is still open when the life-guard request arrives; that request answers
        // at once and replaces no dialog.
        ShadowActivity.PermissionsRequest d = until(() -> dialog(h));
        h.ok(P, "requestLifeGuardPermissions", null);
        assertSame(d, dialog(h));
        // Both denied; on the same host a second life-guard request still opens nothing.
        h.activity.onRequestPermissionsResult(d.requestCode, d.requestedPermissions, new int[] { PERMISSION_DENIED, PERMISSION_DENIED });
        h.await(id, 5000);
        h.ok(P, "requestLifeGuardPermissions", null);
        assertSame(d, dialog(h));
        // Started again (no cooldown in the new plugin): the essential set was asked already, the life-guard set was not.
        AppHost g = front();
        // On a new host the essential set raises no dialog, while the life-guard set does, and
        // until waits for it.
        g.ok(P, "requestAllPermissions", null);
        assertNull(dialog(g));
        g.send(P, "requestLifeGuardPermissions", null);
        until(() -> dialog(g));
    }

    @Test
    public void e2SmsSentThroughSmsManagerAndInboxReadNewestFirst() throws Exception {
        // Registers the stub provider under the sms authority, so inbox queries and inserts
        // through the content resolver reach it.
        Robolectric.setupContentProvider(SmsInboxStub.class, "sms");
        AppHost h = AppHost.start();
        // Without a body the call is rejected; with one it passes validation and stops at the
        // permission check, which answers with an error instead of rejecting.
        assertEquals("missing to/body", h.rejected(P, "sendSms", o("", "+393331112222")));
        assertEquals("permission_denied", h.ok(P, "sendSms", o("", "+393331112222", "body", "ciao")).getString("error"));
        // Without permission, reading gives an empty list, not an error.
        assertEquals(0, h.ok(P, "readSms", null).getJSONArray("messages").length());

        AppHost.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        h.ok(P, "sendSms", o("", "+393331112222", "body", "ciao"));
        // The shadow SmsManager records the last text it was asked to send.
        assertEquals("+393331112222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("ciao", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // Dates inserted out of order test the sort: newest first gives 3000 then 2000, and limit
        // 2 drops 1000, so the first item comes from the row dated 3000.
        long[] dates = { 1000, 3000, 2000 };
        for (long t : dates) {
            ContentValues v = new ContentValues();
            v.put("address", "+39" + t);
            v.put("body", "msg " + t);
            v.put("date", t);
            h.activity.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
        }
        JSONArray m = h.ok(P, "readSms", o("limit", 2)).getJSONArray("messages");
        assertEquals(2, m.length());
        assertEquals("+393000", m.getJSONObject(0).getString("from"));
        assertEquals("msg 2000", m.getJSONObject(1).getString("body"));
    }

    @Test
    public void e3EmailWhatsAppNavigationInstalledAppsAndBatteryOpenTheRightScreens() throws Exception {
        AppHost h = AppHost.start();
        h.ok(P, "composeEmail", o("", "anna@example.it", "subject", "Ciao", "body", "Testo"));
        // The mail intent arrives wrapped in a chooser, under EXTRA_INTENT; the recipient is
        // percent-encoded in the mailto URI, with '@' as %40.
        Intent mail = h.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:anna%40example.it", mail.getDataString());

        h.ok(P, "openWhatsApp", o("", "+39 333 111-2222", "body", "ci vediamo"));
        // Spaces and dashes are stripped from the number, '+' is encoded as %2B and the body's
        // space becomes %20.
        assertEquals("https://wa.me/%2B393331112222?text=ci%20vediamo", h.nextActivity().getDataString());
        // Without a number, the call falls back to a plain text share bound to the chat app's
        // package.
        h.ok(P, "openWhatsApp", o("body", "ci vediamo"));
        Intent share = h.nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("ci vediamo", share.getStringExtra(Intent.EXTRA_TEXT));

        // A destination of only spaces is answered with missing_dest and starts nothing.
        assertEquals("missing_dest", h.ok(P, "openNavigation", o("dest", "  ")).getString("error"));
        assertNull(h.nextActivity());
        h.ok(P, "openNavigation", o("dest", "Piazza Duomo, Milano"));
        Intent nav = h.nextActivity();
        // A text destination is percent-encoded into a navigation URI; no package is set, so any
        // app handling it may open it.
        assertEquals("google.navigation:q=Piazza%20Duomo%2C%20Milano", nav.getDataString());
        assertNull(nav.getPackage());
        assertFalse(h.ok(P, "isAppInstalled", o("package", "com.google.android.apps.maps")).getBoolean("installed"));
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(h.activity.getPackageManager()).installPackage(maps);
        // Once the maps package is installed, coordinates win over dest, the intent is bound to
        // that package and the answer names "google" as the app.
        assertTrue(h.ok(P, "isAppInstalled", o("package", "com.google.android.apps.maps")).getBoolean("installed"));
        JSONObject r = h.ok(P, "openNavigation", o("lat", 45.5, "lng", 9.25, "dest", "ignorata"));
        assertEquals("google", r.getString("app"));
        nav = h.nextActivity();
        assertEquals("google.navigation:q=45.5,9.25", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());

        h.ok(P, "openBatterySettings", null);
        Intent bat = h.nextActivity();
        // Battery settings asks to ignore battery optimizations for this app's own package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bat.getAction());
        assertEquals("package:dev.nikolas.systems", bat.getDataString());
    }

    /**
     * Builds a notification as if posted by pkg with the given title, text and category; when
     * becomes the post time, which the page receives as time.
     */
    static StatusBarNotification sbn(String pkg, String title, String text, String category, long when) {
        Notification n = new Notification.Builder(AppHost.app(), "c").setContentTitle(title).setContentText(text)
                .setCategory(category).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, n, Process.myUserHandle(), null, when);
    }

    /**
     * What the speaker's engine said. Its engine is made once per process (so maybe by an earlier test): the host
     * engine reports itself ready (onInit), as the system's TTS service does once bound.
     */
    static List<String> spoken() {
        // Reads the speaker's private static engine by reflection; null means no engine has been
        // made yet, so nothing has been spoken.
        TextToSpeech t = ReflectionHelpers.getStaticField(SpiderLifeAlertSpeaker.class, "tts");
        if (t == null) return new ArrayList<>();
        shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The list holds everything spoken in the process, so tests filter it by their own tag.
        return shadowOf(t).getSpokenTextList();
    }

    @Test
    public void e4NotificationsOfOtherAppsReachThePageAndAreSpokenInBridgeMode() throws Exception {
        AppHost h = AppHost.start();
        // Registers for bridgeNotification events and returns the id that awaitEvents reads.
        String ev = h.listen(P, "bridgeNotification");
        h.ok(P, "getRecentNotifications", null); // the plugin has taken the listener before this answer
        EdithNotificationListener l = Robolectric.buildService(EdithNotificationListener.class).create().get();
        // A unique tag per run keeps texts apart from those of earlier tests, since the engine and
        // the store outlive a test.
        String tag = "n" + System.nanoTime();
        l.onNotificationPosted(sbn("com.whatsapp", "Anna", "ciao " + tag, Notification.CATEGORY_MESSAGE, 111));
        // Posted by this app's own package, it is kept out of the store: the two newest items
        // below skip it.
        l.onNotificationPosted(sbn("dev.nikolas.systems", "Io", "mia " + tag, null, 112));
        l.onNotificationPosted(sbn("com.google.android.apps.maps", "200 m", "gira a destra " + tag, Notification.CATEGORY_NAVIGATION, 113));
        List<JSONObject> e = h.awaitEvents(ev, 2, 5000);
        assertEquals(2, e.size());
        assertEquals("com.whatsapp", e.get(0).getString("app"));
        assertEquals(111, e.get(0).getLong("time"));
        // Items come newest first: the navigation post at 113, then the chat post at 111.
        JSONArray items = h.ok(P, "getRecentNotifications", o("limit", 2)).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("gira a destra " + tag, items.getJSONObject(0).getString("text"));
        assertEquals("ciao " + tag, items.getJSONObject(1).getString("text"));
        // Before bridge mode nothing with this tag is spoken.
        assertFalse(spoken().stream().anyMatch(s -> s.contains(tag)));

        // With speakNav off, messages are spoken as "title: text" and navigation is not.
        h.ok(P, "setBridgeMode", o("enabled", true, "speakNav", false));
        l.onNotificationPosted(sbn("com.whatsapp", "Anna", "arrivo " + tag, Notification.CATEGORY_MESSAGE, 114));
        l.onNotificationPosted(sbn("com.google.android.apps.maps", "100 m", "a sinistra " + tag, Notification.CATEGORY_NAVIGATION, 115));
        until(() -> spoken().contains("Anna: arrivo " + tag));
        assertFalse(spoken().contains("100 m, a sinistra " + tag));
        // With speakNav on, navigation is spoken as "title, text"; idling once is enough here.
        h.ok(P, "setBridgeMode", o("enabled", true, "speakNav", true));
        l.onNotificationPosted(sbn("com.google.android.apps.maps", "50 m", "a sinistra " + tag, Notification.CATEGORY_NAVIGATION, 116));
        AppHost.idle();
        assertTrue(spoken().contains("50 m, a sinistra " + tag));
    }

    @Test
    public void notificationStoreKeepsTheNewestFiftyAndRepeatedNavigationIsSpokenOnce() throws Exception {
        AppHost h = AppHost.start();
        EdithNotificationListener l = Robolectric.buildService(EdithNotificationListener.class).create().get();
        String tag = "s" + System.nanoTime();
        // 55 posts whose times run 0 to 54.
        for (int i = 0; i < 55; i++) l.onNotificationPosted(sbn("com.example.chat", "t", tag + i, null, i));
        JSONArray all = h.ok(P, "getRecentNotifications", o("limit", 100)).getJSONArray("items");
        // The store keeps 50, newest first, so index 0 holds post 54 and index 49 holds post 5;
        // posts 0 to 4 are dropped.
        assertEquals(50, all.length());
        assertEquals(tag + 54, all.getJSONObject(0).getString("text"));
        assertEquals(tag + 5, all.getJSONObject(49).getString("text"));

        // navApp selects that app's package as the navigation source, so its posts are spoken
        // without a category; speakMessages off silences the chat post.
        h.ok(P, "setBridgeMode", o("enabled", true, "speakMessages", false, "navApp", "waze"));
        l.onNotificationPosted(sbn("com.waze", "", "dritto " + tag, null, 1));
        l.onNotificationPosted(sbn("com.waze", "", "dritto " + tag, null, 2));
        l.onNotificationPosted(sbn("com.whatsapp", "Bea", "zitto " + tag, Notification.CATEGORY_MESSAGE, 3));
        until(() -> spoken().contains("dritto " + tag));
        // A count of one shows that the repeated navigation text was spoken once and that the
        // message was not spoken.
        assertEquals(1, spoken().stream().filter(s -> s.contains(tag)).count());
    }

    @Test
    public void e5NowPlayingAndMediaControlThroughTheSessionOrMediaKeys() throws Exception {
        AppHost h = AppHost.start();
        // With no media session, nothing is playing and control falls back to media key events.
        JSONObject none = h.ok(P, "getNowPlaying", null);
        assertFalse(none.has("title"));
        h.ok(P, "mediaControl", o("action", "next"));
        List<KeyEvent> keys = shadowOf((AudioManager) sys(h.activity, Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        // One press is dispatched as two events: key down, then key up.
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());

        MediaController c = new MediaController(h.activity, new MediaSession(h.activity, "player").getSessionToken());
        shadowOf(c).setPackageName("com.spotify.music");
        shadowOf(c).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Volare")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Modugno").build());
        // Adding the controller to the session manager shadow gives the plugin an active session;
        // its package is reported as the app.
        shadowOf((MediaSessionManager) sys(h.activity, Context.MEDIA_SESSION_SERVICE)).addController(c);
        JSONObject np = h.ok(P, "getNowPlaying", null);
        assertEquals("Volare", np.getString("title"));
        assertEquals("Modugno", np.getString("artist"));
        assertEquals("com.spotify.music", np.getString("app"));
        // With a session, actions go through the transport controls, and the test expects the key
        // count to stay at 2.
        ShadowTransportControls tc = Shadow.extract(c.getTransportControls());
        h.ok(P, "mediaControl", o("action", "pause"));
        assertEquals(PlaybackState.ACTION_PAUSE, tc.getLastPerformedAction());
        h.ok(P, "mediaControl", o("action", "previous"));
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, tc.getLastPerformedAction());
        assertEquals(2, keys.size());
    }

    @Test
    public void e6NetworkFiguresOfWifiCellularAndTheActiveConnection() throws Exception {
        AppHost h = AppHost.start();
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ni, "mTypeName", "MOBILE"); // the shadow keeps no type names
        ReflectionHelpers.setField(ni, "mSubtypeName", "LTE");
        shadowOf((ConnectivityManager) sys(h.activity, Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("Casa Rossi"); // a phone gives it quoted
        WifiManager wm = sys(AppHost.app(), Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wi);
        TelephonyManager tm = sys(h.activity, Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("TIM");
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // All four cells are counted, whatever their reading. Readings outside the valid LTE
        // range, as in the next test, give no figure, and of the rest the strongest, -95, is
        // reported.
        shadowOf(tm).setAllCellInfo(Arrays.asList(lte(-110), lte(-95), lte(-150), lte(-120)));

        JSONObject r = h.ok(P, "reteNativa", null);
        assertEquals("MOBILE", r.getString("tipo"));
        assertEquals("LTE", r.getString("sottotipo"));
        assertTrue(r.getBoolean("connesso"));
        // An active mobile connection is reported as metered.
        assertTrue(r.getBoolean("aConsumo"));
        JSONObject w = r.getJSONObject("wifi");
        assertEquals("Casa Rossi", w.getString("ssid"));
        JSONObject c = r.getJSONObject("cellulare");
        assertEquals("TIM", c.getString("operatore"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, c.getInt("tipoRete"));
        assertEquals(4, c.getInt("celleVisibili"));
        assertEquals(-95, c.getInt("segnaleDbm"));
    }

    static CellInfo lte(int rsrp) {
        return CellInfoLteBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
    }

    @Test
    public void wifiNameWithoutLocationIsNoneAndCellsWithoutSignalGiveNoFigure() throws Exception {
        AppHost h = AppHost.start();
        WifiInfo wi = ShadowWifiInfo.newInstance(); // no SSID given, as without the location permission
        // The unknown-SSID value makes the answer omit ssid altogether.
        assertEquals(WifiManager.UNKNOWN_SSID, wi.getSSID());
        shadowOf((WifiManager) sys(AppHost.app(), Context.WIFI_SERVICE)).setConnectionInfo(wi);
        // Neither reading is usable, so both cells are counted and segnaleDbm is left out.
        shadowOf((TelephonyManager) sys(h.activity, Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(lte(-150), lte(-20)));
        JSONObject r = h.ok(P, "reteNativa", null);
        assertFalse(r.getJSONObject("wifi").has("ssid"));
        assertEquals(2, r.getJSONObject("cellulare").getInt("celleVisibili"));
        assertFalse(r.getJSONObject("cellulare").has("segnaleDbm"));
    }

    @Test
    public void e7HealthSummaryFromSensorsWithTheirPermissions() throws Exception {
        AppHost h = AppHost.start();
        SensorManager sm = sys(h.activity, Context.SENSOR_SERVICE);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        // Both sensors exist, yet without permissions neither flag is set and nothing is read.
        shadowOf(sm).addSensor(steps);
        shadowOf(sm).addSensor(heart);
        JSONObject no = h.ok(P, "getHealthSummary", null);
        assertFalse(no.getBoolean("stepPermission"));
        assertFalse(no.getBoolean("heartRatePermission"));
        assertEquals(0, no.getJSONArray("received").length());

        AppHost.grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS);
        // Sent as a pending call, since the answer waits for sensor readings.
        String id = h.send(P, "getHealthSummary", null);
        until(() -> {
            List<SensorEventListener> l = shadowOf(sm).getListeners();
            // A single listener is expected, registered for the heart sensor among others.
            return l.size() == 1 && shadowOf(sm).hasListener(l.get(0), heart);
        });
        // A zero heart rate is not counted as a reading; the later 71.6 is, and it rounds to 72.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(heart, new float[] { 0f }).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[] { 4321f }).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(heart, new float[] { 71.6f }).build());
        JSONObject r = h.await(id, 5000).getJSONObject("data");
        assertEquals(4321, r.getLong("steps"));
        assertEquals(72, r.getInt("heartRate"));
        // Two readings were received, steps and heart rate, and the answer came only after both.
        assertEquals(2, r.getJSONArray("received").length());
    }
}
