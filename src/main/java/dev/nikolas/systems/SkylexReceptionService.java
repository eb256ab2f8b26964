package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Centralino in primo piano sul telefono del Capo.
 * Tiene aperto il canale, squilla e fa parlare, pubblica lo stato in JSON.
 */
public class SkylexReceptionService extends Service {

    private static final String TAG = "SkylexReception";
    private static final String CH = "skylex_reception";
    /**
     * One id is used for the foreground notification and for every later update, so each notifica
     * call replaces the notification on screen instead of adding a new one.
     */
    private static final int NOTIF_ID = 8770;

    /**
     * Used until an Intent brings an "indirizzo" extra; ciclo reads indirizzo each time it builds
     * a channel, so a changed address takes effect on the next reconnect.
     */
    public static final String URL_PREDEFINITO = "wss://centralino.example/ws/casa";
    /**
     * Opened by the notification's content intent and, while ringing, by its full-screen intent.
     */
    public static final String PAGINA = "https://centralino.example/reception";
    /**
     * These actions come back to this service from the notification buttons built in azione();
     * onStartCommand handles them before the start path, so they never start the connection
     * thread.
     */
    public static final String AZIONE_RISPOSTA = "dev.example.systems.reception.RISPOSTA";
    public static final String AZIONE_RIFIUTA = "dev.example.systems.reception.RIFIUTA";
    public static final String AZIONE_CHIUDI = "dev.example.systems.reception.CHIUDI";

    /**
     * 16-bit mono at this rate is 16000 bytes of audio per second in each direction.
     */
    private static final int FREQ = 8000;
    /**
     * 320 bytes is 160 samples, which is 20 ms of audio at 8000 Hz, read per microphone frame.
     */
    private static final int PEZZO = 320;

    /**
     * Static, so isRunning() works without an instance; onStartCommand sets it before starting
     * ciclo so that a repeated start does not launch a second loop.
     */
    private static final AtomicBoolean acceso = new AtomicBoolean(false);
    /**
     * Holds "{}" until the first pubblica; volatile so that a caller on another thread reads the
     * latest snapshot.
     */
    private static volatile String ultimoEvento = "{}";
    private static volatile SkylexReceptionService instance;

    // Filo di collegamento.
    private volatile String indirizzo = URL_PREDEFINITO;
    /**
     * ciclo replaces this on every attempt, so readers copy it to a local first, because it can
     * change or go inactive between two reads.
     */
    private volatile SkylexReceptionWs ws;
    private Thread filo;
    /**
     * Set by onDestroy; ciclo, cicloMicrofono and onChiuso check it to stop work or leave state
     * alone.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    // Stato chiamata.
    private volatile String stato = "spento";
    private volatile String uuid = "";
    private volatile String da = "";
    /**
     * True from rispondi until chiudiChiamata. While it is true, reconnects and channel events
     * keep stato, and only then does the microphone loop run and incoming audio play.
     */
    private volatile boolean inChiamata = false;

    // Squillo e audio della chiamata.
    private Ringtone suoneria;
    private Vibrator vibra;
    private Thread filoAudio;
    private AudioRecord ingresso;
    private AudioTrack uscita;

    /**
     * A null or empty address leaves the current one in place. On API 26+, startForegroundService
     * requires a prompt startForeground, which the first notifica call in onStartCommand provides.
     */
    public static void start(Context c, String indirizzoIniziale) {
        Intent i = new Intent(c, SkylexReceptionService.class);
        if (indirizzoIniziale != null && !indirizzoIniziale.isEmpty()) {
            i.putExtra("indirizzo", indirizzoIniziale);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            c.startForegroundService(i);
        } else {
            c.startService(i);
        }
    }

    /**
     * Stopping the service runs onDestroy, which closes the channel, the ringtone and the audio.
     */
    public static void stop(Context c) {
        c.stopService(new Intent(c, SkylexReceptionService.class));
    }

    public static boolean isRunning() {
        return acceso.get();
    }

    /** Ultimo stato pubblicato, in JSON. */
    public static String statoJson() {
        return ultimoEvento;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        canaleNotifiche();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Action intents from the notification are handled and then return at once; they do not
        // touch the address or the connection thread.
        String azione = intent != null ? intent.getAction() : null;
        if (AZIONE_RISPOSTA.equals(azione)) {
            rispondi();
            return START_STICKY;
        }
        if (AZIONE_RIFIUTA.equals(azione)) {
            rifiuta();
            return START_STICKY;
        }
        if (AZIONE_CHIUDI.equals(azione)) {
            chiudiChiamata("chiusa dal Capo", true);
            return START_STICKY;
        }

        String nuovo = intent != null ? intent.getStringExtra("indirizzo") : null;
        if (nuovo != null && !nuovo.isEmpty()) {
            indirizzo = nuovo;
        }
        // A repeat start while running only updates the address, which ciclo uses on its next
        // reconnect.
        if (acceso.get()) {
            return START_STICKY;
        }
        acceso.set(true);
        stop.set(false);
        stato = "collegamento";
        // This is the first notifica of the instance, so primoPiano is false and the notification
        // goes through startForeground.
        notifica("Centralino Vega acceso", "In ascolto delle chiamate", false);
        pubblica();

        filo = new Thread(this::ciclo, "skylex-reception");
        // Daemon, so this thread alone does not keep the process alive.
        filo.setDaemon(true);
        filo.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flags are cleared first so the loops exit and a late onChiuso keeps the final
        // "spento"; interrupting the thread wakes it from its backoff sleep.
        acceso.set(false);
        stop.set(true);
        fermaSquillo();
        fermaAudio();
        SkylexReceptionWs w = ws;
        if (w != null) {
            w.chiudi();
        }
        Thread f = filo;
        if (f != null) {
            f.interrupt();
        }
        stato = "spento";
        instance = null;
        pubblica();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Ricollega il canale con attesa crescente fino a 15 secondi.
    private void ciclo() {
        // The backoff doubles after each failed or ended session: 1000, 2000, 4000, 8000, then
        // 15000 ms (16000 is capped), and stays there. Once connetti returns without throwing it
        // is reset to 1000, so the first retry after a good session waits 1 s.
        long attesa = 1000;
        while (!stop.get()) {
            try {
                SkylexReceptionWs c = new SkylexReceptionWs(indirizzo, ascoltatore);
                ws = c;
                if (!inChiamata) stato = "collegamento";
                pubblica();
                // If connetti throws, the catch skips the reset below and the wait keeps growing.
                c.connetti();
                attesa = 1000;
                // Polls every 400 ms until the channel goes inactive or the service stops.
                while (!stop.get() && c.attivo()) {
                    Thread.sleep(400);
                }
            } catch (Exception e) {
                Log.w(TAG, "canale non disponibile: " + e.getMessage());
            }
            if (stop.get()) {
                break;
            }
            if (!inChiamata) stato = "collegamento";
            pubblica();
            try {
                Thread.sleep(attesa);
            } catch (InterruptedException e) {
                // The interrupt from onDestroy ends the loop here.
                break;
            }
            attesa = Math.min(attesa * 2, 15000);
        }
        if (!stop.get()) {
            pubblica();
        }
    }

    /**
     * Each callback only updates state and publishes it, or forwards work: text to messaggio,
     * binary frames to voceInArrivo.
     */
    private final SkylexReceptionWs.Ascoltatore ascoltatore =
            new SkylexReceptionWs.Ascoltatore() {
                @Override
                public void onAperto() {
                    // An open call keeps its state when the channel comes back.
                    if (!inChiamata) stato = "pronto";
                    pubblica();
                }

                @Override
                public void onTesto(String json) {
                    messaggio(json);
                }

                @Override
                public void onBinario(byte[] piece) {
                    voceInArrivo(piece);
                }

                @Override
                public void onChiuso(String motivo) {
                    // While a call is open the state is left as is, so a dropped channel does not
                    // hide the call; only the collegato flag changes. A close after stop keeps "spento".
                    if (!inChiamata && !stop.get()) {
                        stato = "collegamento";
                    }
                    pubblica();
                }

                @Override
                public void onErrore(Exception e) {
                    Log.w(TAG, "canale: " + e);
                }
            };

    /**
     * Dispatches on the "t" field. Unknown types and malformed JSON are dropped silently, and
     * optString gives "" for missing keys.
     */
    private void messaggio(String json) {
        try {
            JSONObject m = new JSONObject(json);
            String t = m.optString("t");
            // The exchange's pronto leaves an open call as it is; its in-linea counts only while the call is
            // open, so a confirmation arriving after a quick hang-up does not bring the call back.
            if ("pronto".equals(t)) {
                if (!inChiamata) stato = "pronto";
                pubblica();
            } else if ("squilla".equals(t)) {
                // A missing uuid reaches squilla as "", which then returns without ringing.
                squilla(m.optString("uuid"), m.optString("da"));
            } else if ("in-linea".equals(t)) {
                if (inChiamata) stato = "in-linea";
                pubblica();
            } else if ("giu".equals(t)) {
                // The caller has already hung up, so no "lascia" is sent back.
                chiudiChiamata("il chiamante ha riappeso", false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized with rispondi, rifiuta and chiudiChiamata so that ringing, answering and
     * closing do not interleave. A new ring during an open call is ignored, while one that arrives
     * while still ringing replaces uuid and da and restarts the ringtone.
     */
    private synchronized void squilla(String idChiamata, String daChi) {
        if (inChiamata) {
            return;
        }
        uuid = idChiamata == null ? "" : idChiamata;
        da = daChi == null ? "" : daChi;
        if (uuid.isEmpty()) {
            return;
        }
        stato = "squilla";
        avviaSquillo();
        notifica("Chiamata in arrivo", da.isEmpty() ? "Numero sconosciuto" : da, true);
        pubblica();
    }

    /**
     * Each of the three steps has its own try, so a missing ringtone still lets the volume and
     * vibration run. Calling fermaSquillo first keeps repeated rings from stacking ringtones.
     */
    private void avviaSquillo() {
        fermaSquillo();
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
            r.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Looping exists only from API 28; on older versions the ringtone plays once while the
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= 28) {
                r.setLooping(true);
            }
            r.play();
            suoneria = r;
        } catch (Exception e) {
            Log.w(TAG, "suoneria non disponibile: " + e);
        }
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // The ring stream is set to its maximum, and flag 0 means no volume UI is shown.
                am.setStreamVolume(AudioManager.STREAM_RING,
                        am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            }
        } catch (Exception ignored) {
        }
        try {
            vibratore();
            // {delay 0, vibrate 900 ms, pause 800 ms}, with repeat index 0, so it cycles until
            // cancel().
            long[] schema = {0, 900, 800};
            if (Build.VERSION.SDK_INT >= 26) {
                vibra.vibrate(VibrationEffect.createWaveform(schema, 0));
            } else {
                vibra.vibrate(schema, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the vibrator once and keeps it; if it stays null, vibrate throws inside
     * avviaSquillo's try and is ignored.
     */
    private void vibratore() {
        if (vibra == null) {
            try {
                vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Can run when nothing is ringing because null fields are skipped; only suoneria is cleared,
     * and vibra is kept for the next ring.
     */
    private void fermaSquillo() {
        try {
            Ringtone r = suoneria;
            if (r != null) {
                r.stop();
            }
        } catch (Exception ignored) {
        }
        suoneria = null;
        try {
            Vibrator v = vibra;
            if (v != null) {
                v.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty uuid means no pending ring, so the answer is ignored. JSONObject.quote escapes the
     * id inside the "prendi" message.
     */
    private synchronized void rispondi() {
        String id = uuid;
        if (id.isEmpty()) {
            return;
        }
        fermaSquillo();
        SkylexReceptionWs c = ws;
        if (c != null) {
            c.inviaTesto("{\"t\":\"prendi\",\"uuid\":" + JSONObject.quote(id) + "}");
        }
        // Set before avviaAudio because cicloMicrofono loops only while it is true, and before
        // notifica so the notification gets Chiudi and the microphone service type.
        inChiamata = true;
        stato = "in-linea";
        avviaAudio();
        notifica("In chiamata", da.isEmpty() ? "Chiamata dal centralino" : da, false);
        pubblica();
    }

    private synchronized void rifiuta() {
        fermaSquillo();
        chiudiChiamata("rifiutata", true);
    }

    /**
     * inviaLascia is false when the other side ended the call. Clearing inChiamata makes the
     * microphone loop exit on its next check and voceInArrivo drop frames.
     */
    private synchronized void chiudiChiamata(String motivo, boolean inviaLascia) {
        fermaSquillo();
        fermaAudio();
        SkylexReceptionWs c = ws;
        if (inviaLascia && c != null) {
            c.inviaTesto("{\"t\":\"lascia\"}");
        }
        inChiamata = false;
        uuid = "";
        da = "";
        // Goes back to "pronto" only if the channel is still active at this moment, and otherwise
        // to "collegamento".
        stato = (c != null && c.attivo()) ? "pronto" : "collegamento";
        notifica("Centralino Vega acceso", "In ascolto delle chiamate", false);
        pubblica();
        Log.i(TAG, "chiamata chiusa: " + motivo);
    }

    /**
     * Playback and capture are built in separate tries, so one can work without the other; the
     * microphone thread starts only if recording started.
     */
    private void avviaAudio() {
        fermaAudio();
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(true);
            }
        } catch (Exception ignored) {
        }
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        try {
            int minimo = AudioTrack.getMinBufferSize(FREQ,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(att)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(FREQ)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimo, 2560))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            t.play();
            uscita = t;
        } catch (Exception e) {
            Log.w(TAG, "cassa non pronta: " + e);
        }
        try {
            int minimo = AudioRecord.getMinBufferSize(FREQ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord r = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(FREQ)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimo, 2560))
                    .build();
            r.startRecording();
            ingresso = r;

            filoAudio = new Thread(this::cicloMicrofono, "skylex-reception-mic");
            filoAudio.setDaemon(true);
            filoAudio.start();
        } catch (Exception e) {
            Log.w(TAG, "microfono non pronto: " + e);
        }
    }

    /**
     * Microphone reads that happen while the channel is down are dropped, not queued; zero or
     * negative read results are skipped and the read is retried.
     */
    private void cicloMicrofono() {
        byte[] buf = new byte[PEZZO];
        while (inChiamata && !stop.get()) {
            AudioRecord ar = ingresso;
            if (ar == null) {
                break;
            }
            int letti;
            try {
                letti = ar.read(buf, 0, buf.length);
            } catch (Exception e) {
                break;
            }
            if (letti <= 0) {
                continue;
            }
            SkylexReceptionWs c = ws;
            if (c == null || !c.attivo()) {
                continue;
            }
            // A short read is copied into an array of exactly that length, so the other side never
            // gets stale bytes from the end of buf.
            if (letti == buf.length) {
                c.inviaBinario(buf);
            } else {
                byte[] parte = new byte[letti];
                System.arraycopy(buf, 0, parte, 0, letti);
                c.inviaBinario(parte);
            }
        }
    }

    /**
     * Frames arriving outside a call, or empty ones, are ignored. A byte-array write on a
     * streaming AudioTrack blocks while its buffer is full, which holds up the calling thread.
     */
    private void voceInArrivo(byte[] dati) {
        if (!inChiamata || dati == null || dati.length == 0) {
            return;
        }
        AudioTrack t = uscita;
        if (t != null) {
            try {
                t.write(dati, 0, dati.length);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * stop() has its own try so release() still runs if stop throws. Nulling the fields makes the
     * microphone loop see null and exit, and the audio mode goes back to normal with the speaker
     * off.
     */
    private void fermaAudio() {
        try {
            AudioRecord r = ingresso;
            if (r != null) {
                try {
                    r.stop();
                } catch (Exception ignored) {
                }
                r.release();
            }
        } catch (Exception ignored) {
        }
        ingresso = null;
        try {
            AudioTrack t = uscita;
            if (t != null) {
                try {
                    t.stop();
                } catch (Exception ignored) {
                }
                t.release();
            }
        } catch (Exception ignored) {
        }
        uscita = null;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The channel is created only once because its settings are fixed after creation. Its sound
     * and vibration are off because the service plays its own ringtone and vibration.
     */
    private void canaleNotifiche() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null && nm.getNotificationChannel(CH) == null) {
                    NotificationChannel nc = new NotificationChannel(CH,
                            "Centralino Vega", NotificationManager.IMPORTANCE_HIGH);
                    nc.setDescription("Chiamate in arrivo sul numero Vega");
                    nc.setSound(null, null);
                    nc.enableVibration(false);
                    nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(nc);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each action gets its own request code (1, 2, 3); FLAG_IMMUTABLE is required on newer Android
     * versions.
     */
    private PendingIntent azione(String azione, int codice) {
        Intent i = new Intent(this, SkylexReceptionService.class);
        i.setAction(azione);
        return PendingIntent.getService(this, codice, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The notification is ongoing and never auto-cancels. The ringing variant uses the call
     * category, a full-screen intent and Rispondi/Rifiuta buttons; otherwise it is a silent
     * service notification that has Chiudi only during a call.
     */
    private void notifica(String titolo, String testo, boolean squillo) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        PendingIntent apriPagina = PendingIntent.getActivity(this, 10,
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGINA)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(titolo)
                .setContentText(testo)
                .setOngoing(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setContentIntent(apriPagina)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (squillo) {
            b.setCategory(NotificationCompat.CATEGORY_CALL);
            try {
                b.setFullScreenIntent(apriPagina, true);
            } catch (Exception ignored) {
            }
            b.addAction(0, "Rispondi", azione(AZIONE_RISPOSTA, 1));
            b.addAction(0, "Rifiuta", azione(AZIONE_RIFIUTA, 2));
        } else {
            b.setCategory(NotificationCompat.CATEGORY_SERVICE);
            b.setSilent(true);
            if (inChiamata) {
                b.addAction(0, "Chiudi", azione(AZIONE_CHIUDI, 3));
            }
        }
        Notification n = b.build();
        try {
            // The first notification and those of an open call go through startForeground (a call
            // adds the microphone type, so its audio is captured in the background); the others
            // only update it under the same NOTIF_ID.
            if (!primoPiano || inChiamata) {
                primoPiano = true;
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                            | (inChiamata ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
                } else {
                    startForeground(NOTIF_ID, n);
                }
            } else {
                nm.notify(NOTIF_ID, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "notifica non pubblicata: " + e);
        }
    }

    /**
     * Per instance, so a recreated service goes through startForeground again on its first
     * notification.
     */
    private boolean primoPiano = false;

    /**
     * "collegato" is computed live from the current channel rather than stored. If building the
     * JSON fails, the previous snapshot stays in ultimoEvento.
     */
    private void pubblica() {
        try {
            JSONObject o = new JSONObject();
            o.put("stato", stato);
            o.put("uuid", uuid);
            o.put("da", da);
            o.put("inChiamata", inChiamata);
            o.put("indirizzo", indirizzo);
            o.put("collegato", ws != null && ws.attivo());
            ultimoEvento = o.toString();
        } catch (Exception ignored) {
        }
    }
}
