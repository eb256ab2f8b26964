/*
 * Foreground service that only shows an ongoing low-importance notification while it runs:
 * onStartCommand creates the channel, builds a notification that reopens MainActivity and promotes
 * the service, and onDestroy removes the notification. It keeps no state and does no listening
 * itself.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Servizio in primo piano (tipo microfono) mentre EdithVoiceEngine ascolta: lo avvia con
 * startForegroundService (startService prima di Android 8) e lo ferma con stopService,
 * senza azioni.
 */
public class EdithListenService extends Service {
    private static final String CH = "edith_listen";
    private static final int NOTIF_ID = 7741;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist from API 26; creating one with an id that already exists does not add a
        // duplicate, so doing it on every start is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.createNotificationChannel(new NotificationChannel(
                            CH, "Ascolto Edith", NotificationManager.IMPORTANCE_LOW));
                }
            } catch (Exception ignored) {}
        }
        // SINGLE_TOP brings an existing MainActivity forward on tap instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH)
                .setContentTitle("Edith")
                .setContentText("In ascolto")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(open)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        try {
            // Dal 30 il microfono in background richiede il tipo dichiarato.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception ignored) {}
        // If the system kills the service it is not recreated; only a new start brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // STOP_FOREGROUND_REMOVE needs API 24; older versions use the boolean overload, where
            // true also removes the notification.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
