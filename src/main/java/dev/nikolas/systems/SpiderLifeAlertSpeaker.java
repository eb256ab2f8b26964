package dev.nikolas.systems;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Voce nativa condivisa (allarmi, risposte): un solo TextToSpeech per il processo. */
public final class SpiderLifeAlertSpeaker {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TextToSpeech tts;
    private static boolean pronto;
    /** Frasi arrivate prima che il motore fosse pronto, in ordine. */
    private static final List<String> inAttesa = new ArrayList<>();
    private static int contatore;
    private static String ultimoId;
    private static Runnable onFine;
    /** Utterance a cui onFine e' legato (null finche' non parte una frase). */
    private static String fineId;
    private static boolean initFallito;

    private SpiderLifeAlertSpeaker() {}

    public static synchronized void speak(Context ctx, String text) {
        if (text == null || text.trim().isEmpty()) return;
        if (pronto && tts != null) {
            parla(text.trim(), TextToSpeech.QUEUE_FLUSH);
            return;
        }
        inAttesa.add(text.trim());
        if (tts == null && ctx != null) avvia(ctx.getApplicationContext());
    }

    public static synchronized void stop() {
        inAttesa.clear();
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
    }

    /** Eseguito una volta, alla fine della frase in corso (o della prossima, se parte dopo). */
    public static synchronized void setOnFine(Runnable r) {
        onFine = r;
        fineId = (r != null && tts != null && pronto && tts.isSpeaking()) ? ultimoId : null;
    }

    private static void avvia(Context app) {
        initFallito = false;
        try {
            TextToSpeech t = new TextToSpeech(app, status -> {
                synchronized (SpiderLifeAlertSpeaker.class) {
                    if (status != TextToSpeech.SUCCESS || tts == null) {
                        // Senza motore la callback arriva gia' dentro il costruttore.
                        initFallito = true;
                        tts = null;
                        inAttesa.clear();
                        return;
                    }
                    try {
                        int r = tts.setLanguage(Locale.ITALIAN);
                        // Italiano assente: lingua del dispositivo.
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                            tts.setLanguage(Locale.getDefault());
                    } catch (Exception ignored) {}
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) { fine(id); }
                        @Override public void onError(String id) { fine(id); }
                        @Override public void onStop(String id, boolean interrupted) { fine(id); }
                    });
                    pronto = true;
                    for (String frase : inAttesa) parla(frase, TextToSpeech.QUEUE_ADD);
                    inAttesa.clear();
                }
            });
            tts = initFallito ? null : t;
        } catch (Exception e) {
            tts = null;
        }
    }

    private static void parla(String t, int modo) {
        String id = "spider_" + (++contatore);
        ultimoId = id;
        // Un onFine in attesa si lega alla frase che parte ora (la precedente viene interrotta).
        if (onFine != null) fineId = id;
        try { tts.speak(t, modo, null, id); } catch (Exception ignored) {}
    }

    private static void fine(String id) {
        Runnable r;
        synchronized (SpiderLifeAlertSpeaker.class) {
            if (onFine == null || id == null || !id.equals(fineId)) return;
            r = onFine;
            onFine = null;
            fineId = null;
        }
        MAIN.post(() -> { try { r.run(); } catch (Exception ignored) {} });
    }
}
