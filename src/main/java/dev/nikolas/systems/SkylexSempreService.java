/*
 * Runs as a started foreground service that keeps a shared WebView, read from the static
 * MainActivity.WEBVIEW, running while the screen is off. onStartCommand first posts the ongoing
 * notification, then takes a partial wake lock and a high-performance Wi-Fi lock, then starts a
 * main-thread loop. Every 2 seconds the loop resumes the WebView's timers and, depending on the
 * tick count, injects JavaScript to read a page heartbeat, restart stalled analysis, or load the
 * local analysis page. The lock and loop steps check existing state, so repeated start commands do
 * not duplicate them, and onDestroy undoes them.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Servizio in PRIMO PIANO che tiene SKYLEX attiva a schermo spento.
 *
 * Cosa fa, ogni 2 secondi:
 *  - riprende i temporizzatori della WebView (resumeTimers) e ne chiede il
 *    ridisegno;
 *  - ogni 10 giri legge il contatore di battiti della pagina;
 *  - ogni 5 giri fa girare il guardiano dell'analisi;
 *  - se serve, riporta la WebView alla pagina Eye locale.
 *
 * Insieme a questo: wakelock parziale (la CPU resta sveglia) e wifilock
 * (la rete non si addormenta). Sia l'uno sia l'altro si rilasciano alla
 * distruzione del servizio.
 */
public class SkylexSempreService extends Service {

    private static final String TAG = "SkylexDoorbellRtsp";
    private static final String CANALE = "skylex_sempre";
    /**
     * Notification id passed to startForeground; the platform rejects zero, and reusing the same
     * id on each start replaces the notification rather than adding another.
     */
    private static final int ID_NOTIFICA = 4712;

    /** Contatore di battiti in pagina, incrementato ogni secondo da un setInterval. */
    private static final String SEMINA =
        "(function(){if(!window.__skylexBattito){window.__skylexBattito=0;" +
        "setInterval(function(){window.__skylexBattito++},1000);}return window.__skylexBattito;})()";

    /**
     * Guardiano dell'analisi: segue il timestamp __EYE_S1_TS, preme il bottone
     * di avvio se manca, chiama __EYE_REARMA se non cambia da oltre 8 secondi
     * e restituisce lo stato in JSON.
     */
    private static final String GUARDIANO =
        "(function(){try{var ora=Date.now(),ts=window.__EYE_S1_TS||0;" +
        "if(window.__skylexTsPrec!==ts){window.__skylexTsPrec=ts;window.__skylexUltimoCambio=ora;}" +
        "if(!window.__skylexUltimoCambio)window.__skylexUltimoCambio=ora;" +
        "var fermo=ora-window.__skylexUltimoCambio;" +
        // Nessun timestamp: si preme il bottone di avvio di Eye.
        "if(!ts){var b=document.getElementById('eye-nav-start')||document.getElementById('eye-start-btn');" +
        "if(b){window.__skylexAvvii=(window.__skylexAvvii||0)+1;try{b.click();}catch(e){}}}" +
        // Fermo da oltre 8 secondi: si riarma l'analisi.
        "if(fermo>8000&&typeof window.__EYE_REARMA==='function'){" +
        "window.__skylexRiarmi=(window.__skylexRiarmi||0)+1;" +
        "window.__skylexUltimoCambio=ora;try{window.__EYE_REARMA();}catch(e){}}" +
        "return JSON.stringify({ts:ts,fermo:fermo,riarmi:window.__skylexRiarmi||0," +
        "avvii:window.__skylexAvvii||0,vis:document.visibilityState});}catch(e){return 'ERR';}})()";
    /**
     * Main-looper handler driving the loop; non-null means the loop is running, and onDestroy sets
     * it to null so a tick already in progress does not re-post itself.
     */
    private Handler giro;
    private Runnable battito;
    private PowerManager.WakeLock sveglia;
    private WifiManager.WifiLock wifi;
    /**
     * Tick counter, incremented only when a WebView exists; ticks are 2 s apart, so multiples of 5
     * fire every 10 s and multiples of 10 every 20 s, and tick 10 runs both.
     */
    private int giri = 0;
    /**
     * Wall-clock time of the last page check that passed every condition; starting at 0 lets the
     * first eligible tick through the 20 s throttle.
     */
    private long ultimoVira = 0;

    /**
     * Set true on each start and false on destroy; volatile so other threads calling stato() see
     * the latest value.
     */
    public static volatile boolean vivo = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vivo = true;
        // Runs first because after startForegroundService the platform requires a prompt
        // startForeground call, or it stops the app.
        avviaNotifica();
        prendiLucchetti();
        avviaBattito();
        Log.i(TAG, "servizio sempre: avviato");
        return START_STICKY;   // se il sistema lo uccide, lo fa rinascere
    }

    private void avviaNotifica() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(
                    CANALE, "SKYLEX sempre attiva", NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false);
                if (nm != null) nm.createNotificationChannel(ch);
            }
            // From O onward the builder must name the channel created above, so the same CANALE id
            // is used in both places.
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CANALE)
                : new Notification.Builder(this);
            b.setContentTitle("SKYLEX attiva")
             .setContentText("Videosorveglianza e voce restano attive anche a schermo spento")
             .setSmallIcon(android.R.drawable.ic_menu_view)
             .setOngoing(true);
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID_NOTIFICA, b.build(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID_NOTIFICA, b.build());
            }
        } catch (Throwable e) {
            Log.w(TAG, "servizio sempre: notifica " + e.getClass().getSimpleName());
        }
    }

    private void prendiLucchetti() {
        try {
            // Skips when the lock is already held, so a second start command does not acquire it
            // again; the lock object is created once and reused.
            if (sveglia == null || !sveglia.isHeld()) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    if (sveglia == null) {
                        sveglia = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SKYLEX:sempre");
                    }
                    // Without reference counting, repeated acquire calls need only the single
                    // release that onDestroy performs.
                    sveglia.setReferenceCounted(false);
                    sveglia.acquire();
                    Log.i(TAG, "servizio sempre: wakelock acquisito");
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "servizio sempre: wakelock " + e.getClass().getSimpleName());
        }
        try {
            if (wifi == null || !wifi.isHeld()) {
                // Taken from the application context, the usual way to get WifiManager without
                // tying it to this component.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    if (wifi == null) {
                        wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SKYLEX:sempre");
                    }
                    wifi.setReferenceCounted(false);
                    wifi.acquire();
                    Log.i(TAG, "servizio sempre: wifilock acquisito");
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "servizio sempre: wifilock " + e.getClass().getSimpleName());
        }
    }

    private void avviaBattito() {
        // Guard keeps a repeated start command from launching a second loop.
        if (giro != null) return;
        giro = new Handler(Looper.getMainLooper());
        battito = new Runnable() {
            @Override
            public void run() {
                try {
                    riprendiTimer();
                } catch (Throwable e) {
                    Log.w(TAG, "servizio sempre: timer " + e.getClass().getSimpleName());
                }
                // Re-posting after the try block keeps the loop alive even when a tick throws.
                if (giro != null) giro.postDelayed(this, 2000);
            }
        };
        // First tick comes 500 ms after start, then every 2000 ms.
        giro.postDelayed(battito, 500);
    }

    private void riprendiTimer() {
        WebView wv = MainActivity.WEBVIEW;
        // With no WebView the tick returns before giri advances, so the 10 s and 20 s cadences
        // count only ticks that reached a page.
        if (wv == null) return;
        // resumeTimers is process-wide, so it restarts JavaScript timers paused by any WebView in
        // the app.
        wv.resumeTimers();
        wv.postInvalidateOnAnimation();
        giri++;
        if (giri % 10 == 0) {
            // SEMINA installs its 1 s counter only on the first call, and later calls just return
            // it; a value rising by about 20 between logs shows the page timers kept running.
            try { wv.evaluateJavascript(SEMINA, new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    Log.i(TAG, "servizio sempre: battito JS = " + v
                        + " (schermo " + (acceso() ? "acceso" : "spento") + ")");
                }
            }); } catch (Throwable ignored) {}
        }
        if (giri % 5 == 0) {
            guardianoAnalisi(wv);
        }
        viraSuEyeSeServe(wv);
    }

    private void viraSuEyeSeServe(WebView wv) {
        try {
            long ora = System.currentTimeMillis();
            // Throttle: at most one page check every 20 s, measured from the last check that
            // passed all the conditions below.
            if (ora - ultimoVira < 20000) return;
            boolean fatto = getSharedPreferences("skylex_setup", MODE_PRIVATE).getBoolean("fatto", false);
            if (!fatto) return;
            // Acts only while the activity is neither in the foreground nor on screen, so it never
            // navigates a page the user is looking at.
            if (MainActivity.inPrimoPiano() || MainActivity.aSchermo()) return;
            // nei primi 20 secondi dall'avvio non si cambia pagina
            if (MainActivity.daAvvio() < 20000) return;
            // Stamped before the asynchronous check, so the throttle also counts checks that find
            // the right page already loaded.
            ultimoVira = ora;
            wv.evaluateJavascript("(function(){try{var h=location.href;if(h.indexOf('edith-eye')>=0)return 'eye';if(h.indexOf('primo-avvio')>=0)return 'primo';return 'altra';}catch(e){return 'err'}})()",
                new android.webkit.ValueCallback<String>() {
                    @Override public void onReceiveValue(String v) {
                        // evaluateJavascript returns a JSON-encoded string, for example altra
                        // wrapped in double quotes, so the quotes are stripped; null becomes empty
                        // and is ignored.
                        String s = (v == null) ? "" : v.replace("\"", "");
                        // Only altra triggers navigation; eye, primo and err leave the page alone.
                        if (!s.equals("altra")) return;
                        // pagina diversa da Eye e dal primo avvio: si torna all'Eye in background
                        wv.post(new Runnable() { @Override public void run() {
                            try { wv.loadUrl("https://localhost/edith-eye.html?autostart=1");
                                Log.i(TAG, "servizio sempre: pagina Eye locale aperta per l'analisi in background"); }
                            catch (Throwable e) {}
                        } });
                    }
                });
        } catch (Throwable e) {}
    }

    private void guardianoAnalisi(WebView wv) {
        try {
            // GUARDIANO keeps its timing state in window globals, so the 8 s stall test spans
            // calls. With 10 s between runs, a timestamp unchanged since the previous run already
            // measures over 8000 ms and triggers a rearm, which resets the reference time. A
            // missing timestamp makes every run click the start button.
            wv.evaluateJavascript(GUARDIANO, new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    Log.i(TAG, "servizio sempre: analisi " + v);
                    // contatori dei fotogrammi offscreen del plugin
                    Log.i(TAG, "servizio sempre: offscreen " + SkylexDoorbellRtspPlugin.OFF_FRAMES
                        + " nuovi " + SkylexDoorbellRtspPlugin.OFF_NUOVI
                        + " (schermo " + (acceso() ? "acceso" : "spento") + ")");
                }
            });
        } catch (Throwable ignored) {}
    }

    /** True se lo schermo e' acceso e interattivo (o se non si riesce a saperlo). */
    private boolean acceso() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // An unknown screen state is reported as on; the result is used only in log text.
            if (pm == null) return true;
            return pm.isInteractive();
        } catch (Throwable e) { return true; }
    }

    /**
     * Entry point for other code; from O onward the service must be started with
     * startForegroundService, which pairs with the startForeground call in avviaNotifica.
     */
    public static void avvia(Context c) {
        try {
            Intent i = new Intent(c, SkylexSempreService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.startForegroundService(i);
            } else {
                c.startService(i);
            }
        } catch (Throwable e) {
            Log.w(TAG, "servizio sempre: avvio fallito " + e.getClass().getSimpleName());
        }
    }

    public static String stato() {
        return "vivo=" + vivo;
    }

    @Override
    public void onDestroy() {
        vivo = false;
        // Removing the pending tick and nulling giro together stop the loop, whether or not a tick
        // is currently queued.
        try { if (giro != null && battito != null) giro.removeCallbacks(battito); } catch (Throwable ignored) {}
        giro = null;
        // Each lock is released only if held, and each release is wrapped separately so a failure
        // on one still lets the other be released.
        try { if (sveglia != null && sveglia.isHeld()) sveglia.release(); } catch (Throwable ignored) {}
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Throwable ignored) {}
        Log.i(TAG, "servizio sempre: distrutto");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }
}
