package dev.nikolas.systems;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Raccolta dei dati di collaudo, persistente sul telefono.
 *
 * <p>Scrive un file JSONL (una riga JSON per evento) nella cartella
 * {@code raccolta} dei file esterni dell'app ({@code getExternalFilesDir}),
 * o nella cartella dati privata come ripiego. Il file viene ruotato oltre
 * {@link #MAX_BYTE}.
 *
 * <p>Registra l'avvio dell'app (versione, modello, versione Android, cartella),
 * un battito di vita ogni minuto (livello batteria, spazio libero) e le righe
 * passate a {@link #scrivi(Context, String)}, ciascuna con l'orario di ricezione.
 */
public final class SkylexRaccolta {

    private static final String TAG = "SkylexRaccolta";
    /** Tetto di dimensione: oltre, il file corrente viene ruotato. */
    private static final long MAX_BYTE = 8L * 1024 * 1024;

    /**
     * Makes sure the startup record and the heartbeat thread happen once per process, even with
     * concurrent calls.
     */
    private static final AtomicBoolean AVVIATA = new AtomicBoolean(false);

    private SkylexRaccolta() {}

    /**
     * Cartella di raccolta nei file esterni dell'app quando disponibile,
     * altrimenti nella cartella dati privata dell'app come ripiego.
     */
    public static File cartella(Context ctx) {
        File dir = null;
        try {
            dir = ctx.getExternalFilesDir("raccolta");
        } catch (Throwable t) {
            Log.w(TAG, "cartella esterna non disponibile: " + t.getMessage());
        }
        // Used when external storage is missing, which returns null, or when the call threw.
        if (dir == null) dir = new File(ctx.getFilesDir(), "raccolta");
        if (!dir.exists()) {
            try { dir.mkdirs(); } catch (Throwable t) { Log.w(TAG, "mkdirs: " + t.getMessage()); }
        }
        return dir;
    }

    /** Il file JSONL corrente, utile a chi vuole leggerlo. */
    public static File fileTelemetria(Context ctx) {
        return new File(cartella(ctx), "telemetria.jsonl");
    }

    private static String ora() {
        // Device local time, with no zone offset in the string.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Accoda una riga di telemetria al file, con l'orario di ricezione in testa.
     * Non lancia mai: la raccolta non deve poter rompere l'app.
     * La riga può essere già un oggetto JSON, oppure testo arbitrario
     * (allora viene incapsulata in {@code riga}).
     */
    public static synchronized void scrivi(Context ctx, String riga) {
        if (ctx == null || riga == null || riga.length() == 0) return;
        try {
            File f = fileTelemetria(ctx);
            if (f.length() > MAX_BYTE) {
                File vecchio = new File(cartella(ctx), "telemetria.1.jsonl");
                // The rotated copy from before is dropped, then the current file takes its name.
                // The next write starts a new file.
                if (vecchio.exists()) vecchio.delete();
                f.renameTo(vecchio);
            }
            // Line breaks become spaces, keeping each record on one JSONL line.
            String pulita = riga.replace("\r", " ").replace("\n", " ").trim();
            String json;
            if (pulita.startsWith("{") && oggetto(pulita)) {
                // Inserisce il marcatore di orario senza riscrivere il JSON (la virgola solo se l'oggetto non e' vuoto).
                String resto = pulita.substring(1).trim();
                json = "{\"ricevuto\":\"" + ora() + "\"" + (resto.startsWith("}") ? "" : ",") + resto;
            } else {
                // Double quotes become single quotes; quote escapes backslashes and control characters.
                json = "{\"ricevuto\":\"" + ora() + "\",\"riga\":" + JSONObject.quote(pulita.replace("\"", "'")) + "}";
            }
            FileOutputStream os = new FileOutputStream(f, true);
            try {
                os.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            } finally {
                os.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "scrivi: " + t.getMessage());
        }
    }

    /**
     * Alla prima chiamata registra l'avvio dell'app e avvia il battito di vita;
     * le chiamate successive registrano una riapertura.
     */
    public static void avvia(final Context ctx) {
        if (ctx == null) return;
        // Keeps the application context, so the heartbeat thread does not hold on to an Activity.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (!AVVIATA.compareAndSet(false, true)) {
            scrivi(app, "{\"evento\":\"riapertura_app\"}");
            return;
        }
        scrivi(app, "{\"evento\":\"avvio_app\""
                + ",\"versione\":\"" + versione(app) + "\""
                + ",\"modello\":\"" + Build.MODEL.replace("\"", "'") + "\""
                + ",\"android\":" + Build.VERSION.SDK_INT
                + ",\"cartella\":\"" + cartella(app).getAbsolutePath().replace("\\", "/") + "\"}");
        // Battito di vita ogni 60 s, in un thread demone: non tiene in vita il processo.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Never exits. Interrupts are swallowed along with every other Throwable.
                while (true) {
                    try {
                        Thread.sleep(60_000L);
                        scrivi(app, "{\"evento\":\"battito\",\"batteria\":" + batteria(app)
                                + ",\"libero_mb\":" + liberoMb(app) + "}");
                    } catch (Throwable ignored) {}
                }
            }
        }, "skylex-raccolta");
        t.setDaemon(true);
        t.start();
        Log.i(TAG, "raccolta avviata: " + fileTelemetria(app).getAbsolutePath());
    }

    /** Vero se il testo e' un oggetto JSON valido. */
    private static boolean oggetto(String testo) {
        try { new JSONObject(testo); return true; } catch (Throwable t) { return false; }
    }

    private static String versione(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Catching Throwable also covers errors from this call on old platforms. Any failure
            // gives "?".
            return pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable t) { return "?"; }
    }

    private static int batteria(Context ctx) {
        try {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            // Percent, 0–100. -1 when unknown.
            return bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        } catch (Throwable t) { return -1; }
    }

    private static long liberoMb(Context ctx) {
        // Bytes to MiB, rounded down: 5,368,709,120 becomes 5120. -1 on failure.
        try { return cartella(ctx).getUsableSpace() / (1024 * 1024); } catch (Throwable t) { return -1; }
    }

}
