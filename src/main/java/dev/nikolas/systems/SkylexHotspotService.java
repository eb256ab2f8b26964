/*
 * Foreground service whose start sets the static vivo flag, posts an ongoing low-importance
 * notification through startForeground, then calls SkylexDoorbellRtspPlugin.hotspotKeepAlive with
 * the application context and logs the returned text. Failures in either step are logged rather
 * than thrown, so every start returns START_STICKY, which asks the system to recreate the service
 * after killing it. onDestroy clears vivo.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Servizio foreground che tiene vivo l'hotspot mentre l'app e' in background:
 * mostra una notifica persistente e chiede al plugin di mantenere l'hotspot.
 */
public class SkylexHotspotService extends Service {

    /**
     * Shares its log tag with the doorbell plugin, so service messages appear alongside its own.
     */
    private static final String TAG = "SkylexDoorbellRtsp";
    private static final String CANALE = "skylex_hotspot";
    private static final int ID_NOTIFICA = 4711;
    /** true finché il servizio è in esecuzione. */
    public static volatile boolean vivo = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vivo = true;
        // Posting the notification first reaches startForeground before any slower work, as a
        // foreground start requires soon after launch.
        avviaNotifica();
        // Chiede al plugin di tenere vivo l'hotspot.
        try {
            String esito = SkylexDoorbellRtspPlugin.hotspotKeepAlive(getApplicationContext());
            Log.i(TAG, "servizio hotspot: " + esito);
        } catch (Throwable t) {
            Log.w(TAG, "servizio hotspot: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void avviaNotifica() {
        try {
            // Channels exist only from API 26; IMPORTANCE_MIN keeps the notification silent and
            // out of the status bar, and the badge is disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel c = new NotificationChannel(
                        CANALE, "SKYLEX telecamera",
                        NotificationManager.IMPORTANCE_MIN); // silenziosa
                c.setShowBadge(false);
                if (nm != null) nm.createNotificationChannel(c);
            }

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(this, CANALE);
            } else {
                b = new Notification.Builder(this);
            }
            b.setContentTitle("SKYLEX attiva")
                    .setContentText("La telecamera resta collegata al telefono")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setOngoing(true);

            // From API 29 the overload taking a foreground service type is used; older versions
            // take only the id and the notification.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID_NOTIFICA, b.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID_NOTIFICA, b.build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "notifica servizio: " + t.getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        vivo = false;
        Log.i(TAG, "servizio hotspot distrutto");
        super.onDestroy();
    }
}
