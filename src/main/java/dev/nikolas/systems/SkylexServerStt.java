package dev.nikolas.systems;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Riconoscimento vocale tramite il server ponte: il telefono registra, poi il server
 * trascrive (:3004 /api/speech/transcribe-b64).
 *
 * Non è streaming: si registra una frase, si verifica la voce e si manda tutto in una volta.
 */
public final class SkylexServerStt {

    private static final String TAG = "SkylexServerSTT";
    private static final int RATE = 16000;
    private static final int MAX_MS = 20000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** The current capture's flag: each startOnce makes its own, so an earlier worker stays stopped. */
    private volatile AtomicBoolean active = new AtomicBoolean(false);
    private Thread worker;
    private AudioRecord rec;

    public interface Callback {
        void onPartial(String text);
        void onFinal(String text);
        void onError(String message);
        void onDone();
    }

    /** Host del server ponte: preferenza “server_host”, altrimenti il default. */
    public static String hostOf(Context ctx) {
        try {
            String h = ctx.getSharedPreferences("skylex", Context.MODE_PRIVATE)
                    .getString("server_host", null);
            if (h != null && !h.trim().isEmpty()) return h.trim();
        } catch (Exception ignored) { }
        return "192.168.1.13";
    }

    public boolean isActive() {
        return active.get();
    }

    public void stop() {
        active.set(false);
        AudioRecord r = rec;
        rec = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) { }
            try { r.release(); } catch (Exception ignored) { }
        }
        Thread t = worker;
        worker = null;
        if (t != null) { try { t.interrupt(); } catch (Exception ignored) { } }
    }

    /** Ascolta, registra finché c'è voce (con tetto), trascrive col server ponte. */
    public void startOnce(Context ctx, String language, int timeoutMs, Callback cb) {
        stop();
        final AtomicBoolean sessione = new AtomicBoolean(true);
        active = sessione;
        final Context app = ctx != null ? ctx.getApplicationContext() : null;
        final int maxMs = timeoutMs > 0 ? Math.min(timeoutMs, MAX_MS) : MAX_MS;

        worker = new Thread(() -> {
            String err = null;
            byte[] wav = null;
            try {
                cattura: {
                    int minBuf = AudioRecord.getMinBufferSize(RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBuf < CODA_BYTES) minBuf = CODA_BYTES;

                    // Apre e rilascia subito un VOICE_RECOGNITION prima di provare UNPROCESSED.
                    AudioRecord prima = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            minBuf * 2);
                    try { prima.release(); } catch (Exception ignored) { }

                    // Prima UNPROCESSED; se non si inizializza, ripiega su VOICE_RECOGNITION.
                    AudioRecord r;
                    AudioRecord prova = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            minBuf * 2);
                    if (prova.getState() == AudioRecord.STATE_INITIALIZED) {
                        r = prova;
                        Log.i(TAG, "sorgente audio=UNPROCESSED (niente AEC)");
                    } else {
                        try { prova.release(); } catch (Exception ignored) { }
                        r = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                minBuf * 2);
                        Log.w(TAG, "UNPROCESSED non disponibile: VOICE_RECOGNITION");
                    }
                    rec = r;
                    if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                        try { r.release(); } catch (Exception ignored) { }
                        if (rec == r) rec = null;
                        err = "record_non_inizializzato";
                        break cattura;
                    }
                    r.startRecording();
                    Log.i(TAG, "record start rate=" + RATE + " maxMs=" + maxMs);

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    short[] buf = new short[1600];
                    long t0 = System.currentTimeMillis();
                    long hardStop = t0 + maxMs;
                    long ultimaVoce = 0, inizioVoce = 0;

                    // Soglia che si adatta al rumore misurato nei primi chunk.
                    int rmsMin = Integer.MAX_VALUE;
                    int rmsSoglia = RMS_VOCE;

                    // Massimo RMS visto nell'intera registrazione, per la diagnosi nel log.
                    int rmsMassimo = 0;

                    // Dove sta la voce dentro a bo.
                    int offInizioVoce = -1, offUltimaVoce = 0, chunksVoce = 0, chunksRumore = 0;

                    boolean scaduto = false;
                    while (sessione.get()) {
                        int n = r.read(buf, 0, buf.length);
                        if (n <= 0) {
                            if (System.currentTimeMillis() > hardStop) { err = "lettura_bloccata"; break; }
                            try { Thread.sleep(20); } catch (InterruptedException ie) { break; }
                            continue;
                        }

                        // livello
                        long s = 0;
                        for (int i = 0; i < n; i++) s += (long) buf[i] * buf[i];
                        int rms = (int) Math.sqrt((double) s / Math.max(1, n));
                        if (rms > rmsMassimo) rmsMassimo = rms;
                        long ora = System.currentTimeMillis();

                        // Finché non c'è voce, i primi chunk stimano il rumore di fondo: ne prendo
                        // il minimo come “pavimento” e la soglia è 2.5x quello (mai sotto RMS_VOCE).
                        if (inizioVoce == 0 && chunksRumore < RUMORE_FINESTRA) {
                            chunksRumore++;
                            if (rms < rmsMin) rmsMin = rms;
                            rmsSoglia = Math.max(RMS_VOCE, (int) (rmsMin * 2.5));
                        }

                        if (rms >= rmsSoglia) {
                            if (inizioVoce == 0) inizioVoce = ora;
                            ultimaVoce = ora;
                            chunksVoce++;
                        }

                        if (inizioVoce == 0 && ora - t0 > ATTESA_VOCE_MS) {
                            err = "nessuna_voce"; break;
                        }

                        // Frase finita: con abbastanza voce già sentita basta un silenzio più corto.
                        if (inizioVoce != 0 && chunksVoce >= MIN_VOCE_CHUNK) {
                            int silenzioFine = chunksVoce >= 12
                                    ? SILENZIO_FINE_MS : SILENZIO_FINE_FRASE_CORTA_MS;
                            if (ora - ultimaVoce > silenzioFine) break;
                        }

                        if (ora > hardStop) {
                            // voce iniziata ma mai chiusa (rumore continuo), oppure nessuna voce.
                            if (inizioVoce == 0) err = "timeout_senza_voce";
                            else scaduto = true;
                            break;
                        }

                        byte[] pcm = new byte[n * 2];
                        for (int i = 0; i < n; i++) {
                            pcm[i * 2] = (byte) (buf[i] & 0xff);
                            pcm[i * 2 + 1] = (byte) (buf[i] >> 8 & 0xff);
                        }
                        bo.write(pcm);
                        if (rms >= rmsSoglia) {
                            if (offInizioVoce < 0) offInizioVoce = bo.size() - pcm.length;
                            offUltimaVoce = bo.size();
                        }
                    }
                    try { r.stop(); } catch (Exception ignored) { }
                    try { r.release(); } catch (Exception ignored) { }
                    if (rec == r) rec = null;

                    byte[] pcm = bo.toByteArray();
                    int grezzi = pcm.length;
                    // Taglia il rumore prima e dopo la voce, lasciando un margine su entrambi i lati.
                    if (offInizioVoce >= 0 && offUltimaVoce > offInizioVoce) {
                        int da = Math.max(0, offInizioVoce - PRE_ROLL_BYTES);
                        int a = Math.min(pcm.length, offUltimaVoce + CODA_BYTES);
                        // tieni la registrazione intera se il taglio la farebbe diventare minuscola
                        if (a - da >= CODA_BYTES / 2) pcm = Arrays.copyOfRange(pcm, da, a);
                    }
                    Log.i(TAG, "record fine bytes=" + pcm.length + "/" + grezzi
                            + " maxRms=" + rmsMassimo + " soglia=" + rmsSoglia + " voce=" + (inizioVoce != 0)
                            + (scaduto ? " scaduto" : ""));
                    // Servono almeno ~0,125s di audio e un minimo di segnale.
                    if (pcm.length >= 4000 && rmsMassimo >= 80) {
                        wav = wavDi(pcm);
                    } else if (err == null) {
                        err = "audio_insufficiente";
                    }
                }
            } catch (Throwable t) {
                err = "errore_" + t.getClass().getSimpleName();
                Log.w(TAG, "cattura fallita: " + t);
            }

            if (!sessione.get()) { done(cb); return; }
            if (wav == null) { sessione.set(false); fail(cb, err != null ? err : "nessun_audio"); return; }

            // Verifica “è la voce del capo?”.
            float ownerScore = -2f;
            try {
                File dir = app != null ? app.getCacheDir() : null;
                if (dir != null) {
                    File tmp = new File(dir, "stt_verifica.wav");
                    try (FileOutputStream fo = new FileOutputStream(tmp)) { fo.write(wav); }
                    ownerScore = EdithOwnerWake.scoreFile(app, tmp);
                    tmp.delete();
                }
            } catch (Throwable t) {
                Log.w(TAG, "verifica voce non eseguibile: " + t);
            }
            Log.i(TAG, "verifica voce score=" + ownerScore + " soglia=" + VERIFY_FLOOR);
            // Rifiuta SOLO se la verifica è valida (score >= 0) e bassa; un punteggio
            // negativo (-2 = non eseguibile) non blocca il comando.
            if (ownerScore >= 0 && ownerScore < VERIFY_FLOOR) {
                sessione.set(false); fail(cb, "voce_non_del_capo"); return;
            }

            String txt = null;
            String lastErr = null;
            for (int i = 1; i <= 2 && txt == null; i++) {
                try { txt = trascrivi(app, wav, language); }
                catch (Throwable t) {
                    lastErr = t.getClass().getSimpleName() + ":" + t.getMessage();
                    Log.w(TAG, "tentativo " + i + " fallito: " + lastErr);
                }
            }
            if (!sessione.get()) { done(cb); return; }
            Log.i(TAG, "trascrizione=" + txt + (lastErr != null ? " errore=" + lastErr : ""));
            if (txt == null || txt.trim().isEmpty()) {
                sessione.set(false); fail(cb, "stt_vuoto"); return;
            }
            final String finale = txt.trim();
            sessione.set(false);
            main.post(() -> {
                try { cb.onPartial(finale); } catch (Exception ignored) { }
                try { cb.onFinal(finale); } catch (Exception ignored) { }
            });
            done(cb);
        }, "skylex-stt-server");
        worker.start();
    }

    private void done(Callback cb) {
        main.post(() -> { try { cb.onDone(); } catch (Exception ignored) { } });
    }

    private void fail(Callback cb, String motivo) {
        Log.w(TAG, "STT ponte: " + motivo);
        main.post(() -> {
            try { cb.onError(motivo); } catch (Exception ignored) { }
            try { cb.onDone(); } catch (Exception ignored) { }
        });
    }

    // PCM 16k mono 16-bit -> WAV con header in testa.
    private static byte[] wavDi(byte[] pcm) {
        int n = pcm.length;
        byte[] w = new byte[44 + n];
        w[0] = 'R'; w[1] = 'I'; w[2] = 'F'; w[3] = 'F';
        scrivi32(w, 4, 36 + n);
        w[8] = 'W'; w[9] = 'A'; w[10] = 'V'; w[11] = 'E';
        w[12] = 'f'; w[13] = 'm'; w[14] = 't'; w[15] = ' ';
        scrivi32(w, 16, 16); w[20] = 1; w[21] = 0; w[22] = 1; w[23] = 0;
        scrivi32(w, 24, RATE); scrivi32(w, 28, RATE * 2);
        w[32] = 2; w[33] = 0; w[34] = 16; w[35] = 0;
        w[36] = 'd'; w[37] = 'a'; w[38] = 't'; w[39] = 'a';
        scrivi32(w, 40, n);
        System.arraycopy(pcm, 0, w, 44, n);
        return w;
    }

    private static void scrivi32(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) (v >> 8 & 0xff);
        b[off + 2] = (byte) (v >> 16 & 0xff);
        b[off + 3] = (byte) (v >> 24 & 0xff);
    }

    private static final Pattern TEXT_RE =
            Pattern.compile("\"text\"\\s*:\\s*\"([^\"]*)\"");

    /** Manda il WAV al server ponte (JSON base64, /api/speech/transcribe-b64) e ritorna il testo. */
    public static String trascrivi(Context app, byte[] wav, String language) throws Exception {
        // Server ponte: host da preferenza.
        String host = app != null ? hostOf(app) : "192.168.1.13";
        String b64 = Base64.encodeToString(wav, Base64.NO_WRAP);
        // Lingua come codice breve ("it-IT" -> "it"); senza lingua, italiano.
        String lingua = language == null || language.trim().isEmpty() ? "it" : language.trim().split("[-_]")[0];
        String corpo = "{\"audio\":\"" + b64 + "\",\"lang\":\"" + lingua + "\"}";

        URL url = new URL("http://" + host + ":3004/api/speech/transcribe-b64");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(corpo.getBytes("UTF-8"));

            int code = c.getResponseCode();
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while (is != null && (n = is.read(b)) > 0) bo.write(b, 0, n);
            String js = new String(bo.toByteArray(), "UTF-8");
            Log.i(TAG, "http=" + code + " host=" + host + " risposta=" + (js.length() > 200 ? js.substring(0, 200) : js));
            if (code >= 400) throw new Exception("http_" + code);
            Matcher m = TEXT_RE.matcher(js);
            return m.find() ? m.group(1) : null;
        } finally {
            c.disconnect();
        }
    }

    // RMS minimo per considerarlo “voce”.
    private static final int RMS_VOCE = 130;
    private static final int RUMORE_FINESTRA = 5;   // chunk (~0.5s a inizio) per stimare il rumore di fondo
    private static final int MIN_VOCE_CHUNK = 3;      // picco sopra soglia = no scatti di un istante
    private static final int ATTESA_VOCE_MS = 3000;        // quanto aspetto che si accenda prima di dire “non ho sentito”
    private static final int SILENZIO_FINE_MS = 400;
    private static final int SILENZIO_FINE_FRASE_CORTA_MS = 750;

    // Quanto tenere prima e dopo la voce.
    private static final int PRE_ROLL_BYTES = 8000;       // ~0,25s davanti alla voce
    private static final int CODA_BYTES = 6400;           // ~0,2s dopo l'ultima voce
    private static final float VERIFY_FLOOR = 0.45f; // da qui in su = voce del capo -> eseguo
}
