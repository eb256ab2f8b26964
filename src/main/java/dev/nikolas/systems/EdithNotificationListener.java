/*
 * Receives each notification posted by other apps, reduces it to app, title, text and post time,
 * and passes that JSON item first to EdithNotificationStore and then to the sink set by setSink.
 * ponte then reads the "skylex_bridge" preferences and, when enabled, speaks message notifications
 * or updates from the chosen navigation app through SpiderLifeAlertSpeaker. The static sink and
 * ultimaNav are shared by every instance of the service.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/**
 * Specchio delle notifiche delle altre app: store + sink del plugin. In modalita' ponte
 * ("skylex_bridge") legge ad alta voce messaggi e indicazioni di navigazione.
 */
public class EdithNotificationListener extends NotificationListenerService {
    public interface Sink { void onItem(JSONObject item); }

    /**
     * volatile so a sink set from another thread is seen by the notification thread.
     */
    private static volatile Sink sink;
    /** Ultima indicazione letta: la navigazione ripubblica la stessa notifica a ogni metro. */
    private static String ultimaNav = "";

    public static void setSink(Sink s) { sink = s; }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notifications are skipped, so it never mirrors or speaks itself.
        if (sbn == null || getPackageName().equals(sbn.getPackageName())) return;
        Notification n = sbn.getNotification();
        if (n == null) return;
        Bundle ex = n.extras;
        String title = testo(ex, Notification.EXTRA_TITLE);
        String text = testo(ex, Notification.EXTRA_TEXT);
        // Falls back to the expanded text when the collapsed text is empty.
        if (text.isEmpty()) text = testo(ex, Notification.EXTRA_BIG_TEXT);
        // With both fields empty nothing is stored, the sink is not called and nothing is spoken.
        if (title.isEmpty() && text.isEmpty()) return;
        JSONObject item = new JSONObject();
        try {
            item.put("app", sbn.getPackageName());
            item.put("title", title);
            item.put("text", text);
            item.put("time", sbn.getPostTime());
        } catch (Exception ignored) {}
        EdithNotificationStore.add(item);
        // Copied to a local so a concurrent setSink(null) between the check and the call cannot
        // cause a NullPointerException.
        Sink s = sink;
        if (s != null) {
            // A failing sink is ignored so the spoken bridge below still runs.
            try { s.onItem(item); } catch (Exception ignored) {}
        }
        ponte(sbn.getPackageName(), n, title, text);
    }

    private void ponte(String pkg, Notification n, String title, String text) {
        SharedPreferences p = getSharedPreferences("skylex_bridge", MODE_PRIVATE);
        if (!p.getBoolean("enabled", false)) return;
        String frase = null;
        // The message category is tested first, so a message from the navigation app is read as a
        // message and leaves ultimaNav untouched.
        if (p.getBoolean("speakMessages", true) && Notification.CATEGORY_MESSAGE.equals(n.category)) {
            frase = title.isEmpty() ? text : title + ": " + text;
        } else if (p.getBoolean("speakNav", true) && pkg.equals(navPackage(p.getString("navApp", "auto")))) {
            // Only the text is compared: "200 m" posted twice is spoken once, and a change to "100
            // m" is spoken again.
            if (text.equals(ultimaNav)) return;
            ultimaNav = text;
            frase = title.isEmpty() ? text : title + ", " + text;
        }
        // frase stays null when the matching setting is off or the notification is neither a
        // message nor from the navigation package.
        if (frase != null && !frase.trim().isEmpty()) {
            SpiderLifeAlertSpeaker.speak(this, frase);
        }
    }

    /** "auto"/"google" = Google Maps, "waze" = Waze, altrimenti il nome del pacchetto. */
    private static String navPackage(String navApp) {
        // A null preference value maps to the same default as "auto".
        if (navApp == null || "auto".equals(navApp) || "google".equals(navApp)) return "com.google.android.apps.maps";
        if ("waze".equals(navApp)) return "com.waze";
        return navApp;
    }

    private static String testo(Bundle ex, String key) {
        if (ex == null) return "";
        CharSequence cs = ex.getCharSequence(key);
        // Trimmed, so text made only of spaces counts as empty.
        return cs == null ? "" : cs.toString().trim();
    }
}
