/*
 * Runs a foreground service that shows a WebView in a floating system window above other apps and
 * loads the overlay page from SITE. The page reaches native code through a bridge object. Static
 * fields (instance, lastStateJson, pendingUrl, visible) let the rest of the app push state, set
 * cookies, start listening or collect a requested page without binding to the service. onCreate
 * prepares the notification channel and text-to-speech. onStartCommand then either tears
 * everything down or goes foreground and adds the window. Bridge calls run network requests on
 * background threads and report back by evaluating JavaScript callbacks on the main thread.
 */
package dev.nikolas.systems;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * «Cocou sul desktop»: una finestra WebView flottante sopra le altre app
 * (TYPE_APPLICATION_OVERLAY) che carica cocou.html.
 *
 *  - Piccolo muso in alto a destra, trascinabile; toccandolo si espande
 *    in un pannello più grande.
 *  - Ponte verso il nativo (@JavascriptInterface, window.CocouNative):
 *    get/post verso il server con i cookie di sessione, ascolto con il
 *    microfono, voce del telefono, vibrazione, apertura dell'app intera.
 */
public class CocouOverlayService extends Service {

    /**
     * Actions read by onStartCommand. A null intent or any action other than HIDE is handled as
     * SHOW.
     */
    public static final String ACTION_SHOW = "dev.nikolas.systems.cocou.SHOW";
    public static final String ACTION_HIDE = "dev.nikolas.systems.cocou.HIDE";

    /**
     * Channel and notification id used for the ongoing foreground notification built in
     * buildNotification.
     */
    private static final String CHANNEL_ID = "cocou_overlay";
    private static final int NOTIF_ID = 4201;
    /**
     * SITE is the only host that chiama and applyCookie talk to. OVERLAY_URL adds query parameters
     * to the page path.
     */
    private static final String SITE = "https://cocou.example";
    private static final String OVERLAY_URL = SITE + "/cocou.html?overlay=1&v=20261006f";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set true only after addView succeeds, and set false again in removeOverlay.
     */
    private static volatile boolean visible = false;

    /** Ultimo stato ricevuto, rispinto alla pagina a ogni caricamento. */
    private static volatile String lastStateJson = null;
    /**
     * Set in onCreate and cleared in onDestroy. Static helpers copy it into a local once, so a
     * concurrent onDestroy cannot null it between their check and their use.
     */
    private static volatile CocouOverlayService instance = null;
    /** Pagina richiesta dal muso da aprire nell'app intera. */
    private static volatile String pendingUrl = null;

    public static boolean isVisible() { return visible; }
    public static boolean running() { return instance != null; }

    /** Legge e azzera la pagina richiesta dal muso (o null se nessuna). */
    public static String takePendingUrl() {
        // Returns the stored page and clears it, so a request is consumed once. For example, after
        // apriPagina("/x") the first call returns "/x" and the next returns null.
        String p = pendingUrl; pendingUrl = null; return p;
    }
    public static void clearPendingUrl() { pendingUrl = null; }

    /**
     * Spinge lo stato di Edith nella pagina del muso e lo ricorda per
     * i caricamenti successivi.
     */
    public static void pushState(final String json) {
        // Null or empty input is ignored and does not overwrite the previous state.
        if (json == null || json.isEmpty()) return;
        // Stored even when the service is not running, so onPageFinished can replay it on a later
        // load.
        lastStateJson = json;
        final CocouOverlayService s = instance;
        if (s == null) return;
        MAIN.post(() -> {
            if (s.webView != null) {
                try {
                    // The json text is pasted in as a raw JavaScript argument, so it must be a
                    // valid expression such as a JSON object. The && guard skips the call if the
                    // page has not defined __cocouPush yet.
                    s.webView.evaluateJavascript(
                            "window.__cocouPush&&window.__cocouPush(" + json + ");", null);
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Applica un cookie di sessione al CookieManager, così il WebView del
     * Cocou usa la stessa sessione dell'app.
     * Formato atteso: "nome=valore; Path=/; ...".
     */
    public static void applyCookie(String setCookie) {
        if (setCookie == null || setCookie.isEmpty()) return;
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // tiene solo le coppie nome=valore (il path lo mettiamo noi)
            String[] parts = setCookie.split(";");
            for (String p : parts) {
                String t = p.trim();
                // Parts with no '=' or with '=' first are skipped. For example, "sid=abc;
                // HttpOnly" sets only "sid=abc; path=/" for SITE.
                if (t.isEmpty() || t.indexOf('=') <= 0) continue;
                cm.setCookie(SITE, t + "; path=/");
            }
            // Asks the cookie store to persist the new cookies.
            cm.flush();
        } catch (Exception ignore) {}
    }

    /** Avvia l'ascolto nel Cocou su richiesta dell'app, se il servizio è attivo. */
    public static void listenFromApp() {
        // Does nothing if the service is not running. The call is posted because startListening
        // creates a SpeechRecognizer, which must happen on the main thread.
        final CocouOverlayService s = instance;
        if (s == null) return;
        MAIN.post(s::startListening);
    }

    /**
     * A non-null webView means the overlay window exists. showOverlay uses this as its guard and
     * removeOverlay sets it back to null.
     */
    private WebView webView;
    private WindowManager windowManager;
    /**
     * Shared between the drag handler and apriPannello; each changes x, y, size or flags and then
     * calls updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    private TextToSpeech tts;
    /**
     * Volatile because the TTS init callback writes it and the bridge's vocePronta reads it from
     * another thread.
     */
    private volatile boolean ttsOk = false;
    /**
     * The current recognizer, if any. startListening destroys the old one before making a new one,
     * so at most one is alive.
     */
    private SpeechRecognizer ascoltatore;

    /**
     * Not bindable; other code uses the static methods instead.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Published first so static helpers can reach the service as soon as it exists.
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createChannel();
        // TTS starts asynchronously, and ttsOk stays false until its init callback succeeds.
        voceAvvia();        // la voce del telefono
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as happens when the system restarts a sticky service, falls back to SHOW.
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : ACTION_SHOW;
        // START_NOT_STICKY here so the system does not recreate the service after a HIDE.
        if (ACTION_HIDE.equals(action)) { removeOverlay(); stopSelf(); return START_NOT_STICKY; }
        // The service goes foreground before the window is added. showOverlay may still stop the
        // service if the overlay permission is missing.
        startForegroundCompat();
        showOverlay();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // The recognizer and TTS are released first, then the window is removed. instance is
        // cleared last, so static helpers stop reaching this object.
        stopListening();
        voceStop();
        removeOverlay();
        instance = null;
        super.onDestroy();
    }

    // --- foreground -------------------------------------------------
    private void createChannel() {
        // Notification channels exist only from API 26. Low importance keeps the ongoing
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm == null) return;
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "Cocou", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Cocou attivo sul desktop");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            } catch (Exception ignore) {}
        }
    }

    private Notification buildNotification() {
        // Tapping the notification opens MainActivity. Request codes 0 and 1 keep this
        // PendingIntent distinct from the hide one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The "Togli dal desktop" action sends ACTION_HIDE back to this service, which removes the
        // window and stops.
        PendingIntent hide = PendingIntent.getService(this, 1,
                new Intent(this, CocouOverlayService.class).setAction(ACTION_HIDE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return b.setContentTitle("Cocou")
                .setContentText("Sul desktop: tocca il muso per parlarmi o darmi un ordine.")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentIntent(open)
                .addAction(0, "Togli dal desktop", hide)
                .setOngoing(true)
                .build();
    }

    private void startForegroundCompat() {
        try {
            Notification n = buildNotification();
            // From API 34 startForeground takes a service type, and this code passes the
            // special-use type. Failures are swallowed, so showOverlay still runs.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception ignore) {}
    }

    // --- muso + web viva (overlay stile chat heads) -------------------
    private boolean canDrawOverlays() {
        // Treats any exception from the check as no permission.
        try { return Settings.canDrawOverlays(this); } catch (Exception e) { return false; }
    }

    private int dp(int d) {
        // Converts dp to pixels with rounding half up. At density 2.75, dp(104) = 286 px and dp(6)
        // = round(16.5) = 17 px.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    private void showOverlay() {
        // A second SHOW while the window exists changes nothing.
        if (webView != null) return;
        // Without the overlay permission the user gets a toast and the service stops. No window is
        // attempted.
        if (!canDrawOverlays()) {
            try {
                Toast.makeText(this,
                        "Cocou: attiva «Visualizza sopra le altre app» per farlo comparire sul desktop",
                        Toast.LENGTH_LONG).show();
            } catch (Exception ignore) {}
            stopSelf();
            return;
        }
        try {
            webView = new WebView(this);
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings s = webView.getSettings();
            // JavaScript and DOM storage are on for the page script. File and content URL access
            // are off.
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            // Exposes a Ponte instance to the page as window.CocouNative. Only its
            // @JavascriptInterface methods are callable from script.
            webView.addJavascriptInterface(new Ponte(), "CocouNative");
            webView.setWebViewClient(new WebViewClient() {
                // Runs on every finished load, reloads included, and replays the last state stored
                // by pushState.
                @Override public void onPageFinished(WebView v, String url) {
                    // a pagina caricata spinge subito l'ultimo stato noto
                    String stato = lastStateJson;
                    if (stato != null) {
                        try {
                            v.evaluateJavascript(
                                    "window.__cocouPush&&window.__cocouPush(" + stato + ");", null);
                        } catch (Exception ignore) {}
                    }
                }
            });

            // cookie di sessione condivisi con il WebView
            try {
                CookieManager.getInstance().setAcceptCookie(true);
                // Third-party cookies are allowed for this WebView, alongside the first-party
                // cookies that applyCookie sets for SITE.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                CookieManager.getInstance().flush();
            } catch (Exception ignore) {}
            // The page starts loading before the window is attached. addView further down makes it
            // visible.
            webView.loadUrl(OVERLAY_URL);

            // TYPE_APPLICATION_OVERLAY is used from API 26, and TYPE_PHONE before that.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

            // MUSO piccolo in alto a destra
            params = new WindowManager.LayoutParams(dp(104), dp(104), type,
                    flagsPiccola(), PixelFormat.TRANSLUCENT);

            // With END gravity, x is the distance from the right edge. The small window therefore
            // starts 6dp from the right and 120dp from the top.
            params.gravity = Gravity.TOP | Gravity.END;
            params.x = dp(6);
            params.y = dp(120);

            // TOCCA (senza trascinare) → il muso si ESPANDE in pannello
            webView.setOnTouchListener((v, e) -> {
                // While expanded, returning false lets the WebView handle touches itself.
                if (aperta) return false; // da aperto i tocchi vanno alla pagina
                switch (e.getActionMasked()) {
                    // Records the raw finger position and the window position so each move can be
                    // measured from the start of the gesture.
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        touchRawX = e.getRawX(); touchRawY = e.getRawY();
                        startX = params.x; startY = params.y;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - touchRawX, dy = e.getRawY() - touchRawY;
                        // Movement within 6dp on both axes still counts as a tap. At density 3 the
                        // threshold is 18 px, so a 10 px jitter stays a tap.
                        if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) dragging = true;
                        if (dragging) {
                            // x is subtracted because END gravity measures x from the right edge.
                            // Moving the finger 50 px to the right lowers x by 50, which moves the
                            // window right.
                            params.x = startX - (int) dx;
                            params.y = startY + (int) dy;
                            try { windowManager.updateViewLayout(webView, params); } catch (Exception ignore) {}
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        // A gesture that never passed the drag threshold expands the window into
                        // the panel.
                        if (!dragging) apriPannello(true);
                        return true;
                }
                return false;
            });

            windowManager.addView(webView, params);
            visible = true;
        } catch (Exception ignore) {
            removeOverlay();
            stopSelf();
        }
    }

    /**
     * Drag state for one gesture at a time. aperta is true while the panel is expanded.
     */
    private int startX, startY;
    private float touchRawX, touchRawY;
    private boolean dragging;
    private boolean aperta = false;

    /**
     * In the small window, NOT_FOCUSABLE leaves keyboard and key input with the app underneath.
     */
    private int flagsPiccola() {
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    /**
     * In the expanded panel, dropping NOT_FOCUSABLE lets the page take keyboard input.
     * NOT_TOUCH_MODAL passes touches outside the panel to windows behind it.
     */
    private int flagsAperta() {
        return WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    private void hideKeyboard(WebView v) {
        try {
            InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (m != null) m.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignore) {}
    }

    /** Ingrandisce il muso in pannello (o lo riporta piccolo). */
    private void apriPannello(final boolean aprila) {
        // Posted because the bridge's espandi calls this from a WebView background thread.
        MAIN.post(() -> {
            if (webView == null || params == null) return;
            // Set before the layout change so the touch listener switches mode together with the
            // window.
            aperta = aprila;
            try {
                params.flags = aprila ? flagsAperta() : flagsPiccola();
                params.width  = dp(aprila ? 360 : 104);
                params.height = dp(aprila ? 560 : 104);
                if (aprila) {
                    // Expanding moves the panel to 6dp from the right and 90dp from the top.
                    // Collapsing keeps that position, not the one the small window had before.
                    params.x = dp(6);
                    params.y = dp(90);
                    // ADJUST_RESIZE shrinks the panel when the keyboard shows. The mode is left in
                    // params after collapsing.
                    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                }
                windowManager.updateViewLayout(webView, params);
                try {
                    // Adds or removes the 'aperto' class on element cocouC so the page layout
                    // follows the window size.
                    webView.evaluateJavascript(aprila
                        ? "document.getElementById('cocouC')&&document.getElementById('cocouC').classList.add('aperto');"
                        : "document.getElementById('cocouC')&&document.getElementById('cocouC').classList.remove('aperto');", null);
                } catch (Exception ignore) {}
                // Collapsing also hides any keyboard the panel had opened.
                if (!aprila) hideKeyboard(webView);
            } catch (Exception ignore) {}
        });
    }

    /** Porta in primo piano l'app intera. */
    private void openApp() {
        try {
            // Launching an activity from a service context needs NEW_TASK. SINGLE_TOP reuses an
            // activity already on top.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception ignore) {}
    }

    private void removeOverlay() {
        // The flags are reset even when there is no window to remove.
        visible = false;
        aperta = false;
        if (webView == null) return;
        try {
            // The view is removed from the WindowManager before the WebView is destroyed. Each
            // step is guarded on its own, so a failed removal still destroys the view.
            if (windowManager != null) windowManager.removeView(webView);
        } catch (Exception ignore) {}
        try { webView.destroy(); } catch (Exception ignore) {}
        webView = null;
    }

    // --- ponte WebView → nativo -------------------------------------
    /** Esegue JS nella pagina del muso (dal thread UI). */
    private void eval(final String js) {
        // The script is dropped if the window has been removed by the time the post runs.
        MAIN.post(() -> { if (webView != null) { try { webView.evaluateJavascript(js, null); } catch (Exception ignore) {} } });
    }

    private boolean hoIlMicrofono() {
        try { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
        catch (Exception e) { return false; }
    }

    /** Ascolto nativo: le parole arrivano alla pagina via window.__cocouVoce. */
    public void startListening() {
        // Without RECORD_AUDIO the page is told through __cocouNeedMic. No permission request is
        // made here.
        if (!hoIlMicrofono()) { eval("window.__cocouNeedMic&&window.__cocouNeedMic();"); return; }
        MAIN.post(() -> {
            try {
                // With no recognition engine, the page gets a final empty result carrying an error
                // message.
                if (!SpeechRecognizer.isRecognitionAvailable(CocouOverlayService.this)) {
                    eval("window.__cocouVoce&&window.__cocouVoce('',false,'nessun motore vocale sul telefono');");
                    return;
                }
                // Releases any previous recognizer, so a new listen request replaces one still
                // running.
                stopListening();
                ascoltatore = SpeechRecognizer.createSpeechRecognizer(CocouOverlayService.this);
                ascoltatore.setRecognitionListener(new RecognitionListener() {
                    @Override public void onPartialResults(Bundle b) {
                        String p = primo(b);
                        // Partial text is sent with the second argument true. JSONObject.quote
                        // turns the text into a quoted, escaped JavaScript string literal.
                        if (p != null && !p.isEmpty()) eval("window.__cocouVoce&&window.__cocouVoce(" + JSONObject.quote(p) + ",true);");
                    }
                    @Override public void onResults(Bundle b) {
                        String full = primo(b);
                        // risultato finale
                        eval("window.__cocouVoce&&window.__cocouVoce(" + JSONObject.quote(full == null ? "" : full) + ",false);");
                        // The recognizer is destroyed after each result or error, so every listen
                        // creates a new one.
                        stopListening();
                    }
                    @Override public void onError(int errore) {
                        String m;
                        // No-match and speech-timeout become "non ho sentito niente". Any other
                        // code is reported as "errore" followed by its number.
                        switch (errore) {
                            case SpeechRecognizer.ERROR_NO_MATCH:
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: m = "non ho sentito niente"; break;
                            default: m = "errore " + errore; break;
                        }
                        eval("window.__cocouVoce&&window.__cocouVoce('',false," + JSONObject.quote(m) + ");");
                        stopListening();
                    }
                    @Override public void onReadyForSpeech(Bundle p) {}
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float r) {}
                    @Override public void onBufferReceived(byte[] b) {}
                    @Override public void onEndOfSpeech() {}
                    @Override public void onEvent(int t, Bundle p) {}
                });
                // Asks for Italian free-form speech with partial results and at most one
                // candidate.
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
                i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                ascoltatore.startListening(i);
            } catch (Exception e) {
                eval("window.__cocouVoce&&window.__cocouVoce('',false,'microfono non partito');");
            }
        });
    }

    /**
     * Returns the first candidate, or null when the bundle has none or reading it fails.
     */
    private static String primo(Bundle b) {
        try {
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            return (r != null && !r.isEmpty()) ? r.get(0) : null;
        } catch (Exception e) { return null; }
    }

    public void stopListening() {
        try {
            // Cancels the session before destroying the recognizer. The field is cleared even if
            // either call throws.
            if (ascoltatore != null) { ascoltatore.cancel(); ascoltatore.destroy(); }
        } catch (Exception ignore) {}
        ascoltatore = null;
    }

    // --- voce del telefono -------------------------------------------
    private void voceAvvia() {
        try {
            tts = new TextToSpeech(getApplicationContext(), status -> {
                // The tts null check covers the callback running while the field is unset or
                // already cleared by voceStop.
                ttsOk = (status == TextToSpeech.SUCCESS && tts != null);
                if (ttsOk) {
                    try {
                        // Tries Italian and falls back to the device locale when Italian data is
                        // missing or unsupported.
                        int r = tts.setLanguage(Locale.ITALIAN);
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                            tts.setLanguage(Locale.getDefault());
                        tts.setSpeechRate(1.03f);
                        tts.setPitch(1.0f);
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable t) { tts = null; ttsOk = false; }
    }

    private void voceStop() {
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignore) {}
        // Cleared together so dici and vocePronta see the voice as unavailable.
        tts = null; ttsOk = false;
    }

    /**
     * Trims the text and ignores empty input. Anything already speaking is stopped, and
     * QUEUE_FLUSH replaces it. Text over 400 characters is cut, so a 1000-character reply speaks
     * only its first 400.
     */
    private void dici(final String testo) {
        if (testo == null) return;
        final String t = testo.trim();
        if (t.isEmpty()) return;
        MAIN.post(() -> {
            try {
                if (ttsOk && tts != null) {
                    tts.stop();
                    tts.speak(t.length() > 400 ? t.substring(0, 400) : t,
                              TextToSpeech.QUEUE_FLUSH, null, "cocou");
                }
            } catch (Throwable ignore) {}
        });
    }

    /**
     * Stops speech without shutting TTS down, so dici works again afterwards.
     */
    private void zitto() {
        MAIN.post(() -> { try { if (tts != null) tts.stop(); } catch (Throwable ignore) {} });
    }

    /**
     * GET/POST verso il server per Edith. La sessione viaggia nei cookie
     * (CookieManager condiviso col WebView). L'esito torna alla pagina
     * via window.__cocouRes(id, code, json).
     */
    private void chiama(final String metodo, final String path, final String corpo, final String id) {
        // solo percorsi relativi al sito: i cookie non devono uscire dal dominio
        if (path == null || path.isEmpty() || !path.startsWith("/")) return;
        // Each call gets its own thread, which keeps network I/O off the main and bridge threads.
        new Thread(() -> {
            // Defaults sent back if nothing better is obtained; -1 means no HTTP status.
            String risposta = "{\"ok\":false}";
            int codice = -1;
            HttpURLConnection c = null;
            try {
                URL url = new URL(SITE + path);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod(metodo);
                // Connecting gives up after 8 seconds, and each read after 25 seconds.
                c.setConnectTimeout(8000);
                c.setReadTimeout(25000);
                c.setRequestProperty("User-Agent", "cocou-overlay");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Referer", SITE + "/cocou.html");
                c.setRequestProperty("ngrok-skip-browser-warning", "1");
                // Attaches the cookies stored for SITE by applyCookie and the WebView, which is
                // how the app's session is carried.
                String cookie = CookieManager.getInstance().getCookie(SITE);
                if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
                if ("POST".equals(metodo)) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    // A null body is sent as "{}". The fixed length is the UTF-8 byte count, not
                    // the character count.
                    byte[] b = (corpo == null ? "{}" : corpo).getBytes("UTF-8");
                    c.setFixedLengthStreamingMode(b.length);
                    OutputStream os = c.getOutputStream();
                    os.write(b); os.flush(); os.close();
                }
                codice = c.getResponseCode();
                // Statuses of 400 and above are read from the error stream, which may be null. In
                // that case the body stays empty.
                java.io.InputStream is = (codice >= 400) ? c.getErrorStream() : c.getInputStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // readLine drops line breaks, so a multi-line body reaches the page joined
                    // into one line.
                    String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                    br.close();
                }
                risposta = sb.toString();
                c.disconnect();
            } catch (Exception e) {
                risposta = "{\"ok\":false}";
                // On any exception the page gets {"ok":false,"error":message} with code -1.
                try { risposta = new JSONObject().put("ok", false).put("error", String.valueOf(e.getMessage())).toString(); }
                catch (Exception ignore) {}
                codice = -1;
                if (c != null) c.disconnect();
            }
            // Always reports back, on success or failure, with the caller's id, the status and the
            // body as a quoted string that the page must parse itself.
            eval("window.__cocouRes&&window.__cocouRes(" + JSONObject.quote(id) + "," + codice + "," + JSONObject.quote(risposta) + ");");
        }).start();
    }

    /** Il ponte che la pagina del muso vede come window.CocouNative. */
    public class Ponte {
        /**
         * Forwards to chiama, so only paths starting with '/' are sent. Other paths get no
         * callback at all.
         */
        @JavascriptInterface public void get(String path, String id) { chiama("GET", path, null, id); }
        @JavascriptInterface public void post(String path, String body, String id) { chiama("POST", path, body, id); }
        @JavascriptInterface public void espandi(boolean preso) { apriPannello(preso); }
        @JavascriptInterface public void ascolta() { startListening(); }
        /**
         * Posted because the bridge runs off the main thread, where the recognizer must be
         * released.
         */
        @JavascriptInterface public void fermaAscolto() { MAIN.post(CocouOverlayService.this::stopListening); }
        @JavascriptInterface public void apriApp() { openApp(); }
        @JavascriptInterface public void apriPagina(String pagina) {
            // Only paths starting with '/' are stored, for the app to collect through
            // takePendingUrl. The app is opened in every case.
            if (pagina != null && pagina.startsWith("/")) pendingUrl = pagina;
            openApp();
        }
        @JavascriptInterface public void vibra() {
            try {
                Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // A short 18 ms pulse, skipped on devices without a vibrator.
                if (vb != null && vb.hasVibrator()) vb.vibrate(18);
            } catch (Exception ignore) {}
        }
        @JavascriptInterface public void dici(String testo) { CocouOverlayService.this.dici(testo); }
        @JavascriptInterface public void zitto() { CocouOverlayService.this.zitto(); }
        /**
         * Lets the page check whether TTS initialised before calling dici.
         */
        @JavascriptInterface public boolean vocePronta() { return CocouOverlayService.this.ttsOk; }
    }
}
