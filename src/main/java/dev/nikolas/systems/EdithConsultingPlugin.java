/*
 * Exposes native Android features to the web layer as a Capacitor plugin. Voice results from the
 * shared voice engine are answered natively, either by a suit reply or by a POST to the local chat
 * bridge, and spoken through native TTS while wake listening is paused. Other methods cover
 * permission requests, SMS, email, navigation and messaging intents, network diagnostics, media
 * control, foreground services, glasses pairing and wake-word clip enrollment. State spans calls:
 * the pending permission call with its in-flight flag and cooldown, static dedup fields for voice
 * text, and the conversation history in SharedPreferences. Most methods resolve with an error
 * field instead of rejecting, so callers must inspect the result.
 */
package dev.nikolas.systems;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadata;
import android.media.MediaRecorder;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered with Capacitor as EdithConsulting. The aliases here are the permission groups
 * Capacitor itself knows about. The request methods below bypass them: they call ActivityCompat
 * directly with REQ_ALL, and the outcome comes back through handleRequestPermissionsResult.
 */
@CapacitorPlugin(name = "EdithConsulting",
        permissions = {
                @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
                @Permission(alias = "sms", strings = { Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS }),
                @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
                @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
                @Permission(alias = "activity", strings = { Manifest.permission.ACTIVITY_RECOGNITION }),
                @Permission(alias = "sensors", strings = { Manifest.permission.BODY_SENSORS }),
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
        })
public class EdithConsultingPlugin extends Plugin {

    // Request code shared by requestAllPermissions and requestLifeGuardPermissions, so one result
    // handler resolves whichever call is waiting.
    static final int REQ_ALL = 9001;
    // Set just before the system dialog opens and cleared once its result is delivered.
    // canAskPermissions refuses while reqInFlight is true, so a second request cannot overwrite a
    // call that is still waiting.
    private PluginCall pendingAllCall;
    // Cleared only when a REQ_ALL result arrives. If that result were lost, the flag would stay
    // true for the life of this plugin instance and block later dialogs.
    private boolean reqInFlight = false;
    // Time the last dialog was opened, compared against REQ_COOLDOWN_MS. Example: a dialog at t=0
    // and a new request at t=15000 gives 15000 < 20000, so canAskPermissions returns false; at
    // t=21000 it may ask again.
    private long lastReqAt = 0L;
    private static final long REQ_COOLDOWN_MS = 20_000;

    // SharedPreferences file that holds only the "chiesti_v1" flag, which records that the
    // essential permissions have been requested once.
    private static final String PREF_PERM = "skylex_permessi_assistente";

    // Order matters. The background workers are scheduled first, then the base plugin loads, and
    // only then are the sinks installed. Events raised by the voice engine or the notification
    // listener reach the web layer only through these sinks.
    @Override
    public void load() {
        EdithPrefetchWorker.schedule(getContext());
        EdithAutoUpdateWorker.schedule(getContext());
        super.load();
        // The voice engine is a per-context singleton, so this sink replaces any earlier one. Each
        // callback is turned into a notifyListeners event.
        EdithVoiceEngine.get(getContext()).setSink(new EdithVoiceEngine.Sink() {
            @Override
            public void onWakeDetected() {
                JSObject o = new JSObject();
                o.put("keyword", "skylex");
                notifyListeners("wakeDetected", o);
            }

            @Override
            public void onSpeech(String text, boolean isFinal) {
                android.util.Log.i("EdithVoiceLog", text + " final=" + isFinal);
                boolean nativeSuit = false;
                if (isFinal) {
                    /** SPIDER-SUIT: risposta voce nativa, se prevista per il testo riconosciuto. */
                    try {
                        // A non-null, non-empty reply means the suit handles this utterance. The
                        // chat bridge is then skipped, so the user hears one spoken answer.
                        String suitResp = SpiderSuitEvents.replyForVoice(
                                getContext(), text);
                        if (suitResp != null && !suitResp.isEmpty()) {
                            nativeSuit = true;
                            final EdithVoiceEngine eng = EdithVoiceEngine.get(getContext());
                            // Wake listening is paused before speaking so the microphone does not
                            // pick up the assistant's own voice and re-trigger.
                            eng.pauseForTts();
                            SpiderLifeAlertSpeaker.speak(getContext(), suitResp);
                            // Estimated speaking time: 900 ms plus 55 ms per character, capped at
                            // 12 s. Example: 40 characters gives 900+2200 = 3100 ms; 203
                            // characters gives 12065, which is capped to 12000.
                            int suitWait = Math.min(12000, 900 + suitResp.length() * 55);
                            // Resumes only if the engine is still PAUSED, so a stop or mode change
                            // made meanwhile is not undone by this timer.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    if (eng.getMode() == EdithVoiceEngine.Mode.PAUSED) {
                                        eng.resumeAfterTts();
                                    }
                                } catch (Exception ignored) {}
                            }, suitWait);
                            android.util.Log.i("EdithVoiceLog", "SPIDER-SUIT native: " + suitResp);
                        }
                    } catch (Exception e) {
                        android.util.Log.w("EdithVoiceLog", "SPIDER-SUIT native fail", e);
                    }
                    /** Altrimenti: chat nativa sul ponte /api/chat. */
                    if (!nativeSuit) {
                        rispostaNativa(text);
                    }
                }
                // Sent for every result, partial or final, after any native handling has already
                // been started.
                JSObject o = new JSObject();
                o.put("text", text);
                o.put("isFinal", isFinal);
                if (nativeSuit) {
                    o.put("nativeSuitHandled", true);
                }
                notifyListeners("speechRecognized", o);
            }

            @Override
            public void onListenState(String state, String detail) {
                JSObject o = new JSObject();
                o.put("state", state);
                if (detail != null) {
                    o.put("detail", detail);
                }
                notifyListeners("listenState", o);
            }
        });
        // Each notification item is forwarded as bridgeNotification. If any of the four fields is
        // missing, the getter throws and that item is dropped without an event.
        EdithNotificationListener.setSink(item -> {
            try {
                JSObject o = new JSObject();
                o.put("app", item.getString("app"));
                o.put("title", item.getString("title"));
                o.put("text", item.getString("text"));
                o.put("time", item.getLong("time"));
                notifyListeners("bridgeNotification", o);
            } catch (Exception ignored) {
            }
        });
    }

    /** Dedup: lo stesso testo entro 4 s viene ignorato. */
    private static String ultimoTesto = "";
    // Static, so dedup holds across plugin instances in the same process. It is updated only when
    // a text is accepted.
    private static long ultimoTestoMs = 0;
    // Maximum stored history entries. Each exchange adds a user entry and an assistant entry, so
    // 40 entries keep the latest 20 exchanges.
    private static final int STORICO_MAX = 40;

    /**
     * Risponde alla voce: POST /api/chat del ponte, risposta parlata nativamente.
     */
    private void rispostaNativa(String testo) {
        // Null becomes "". Anything shorter than two characters after trimming is ignored, which
        // also drops empty and single-character recognitions.
        final String domanda = testo == null ? "" : testo.trim();
        if (domanda.length() < 2) {
            return;
        }
        final long adesso = System.currentTimeMillis();
        // Dedup is case-insensitive and measured from the last accepted text. Example: "che ore
        // sono" accepted at t=0; "Che ore sono" at t=3000 is dropped (3000 < 4000); the same text
        // at t=6000 is accepted because 6000-0 ≥ 4000.
        if (domanda.equalsIgnoreCase(ultimoTesto) && adesso - ultimoTestoMs < 4000) {
            android.util.Log.i("EdithVoiceLog", "chat nativa: doppione ignorato (" + domanda + ")");
            return;
        }
        // Recorded before the reset-command check, so a repeated reset phrase within 4 s is
        // deduplicated too.
        ultimoTesto = domanda;
        ultimoTestoMs = adesso;
        final Context ctx = getContext();
        /** Comando voce: azzera la memoria della conversazione. */
        if (eComandoNuovaConversazione(domanda)) {
            azzeraStorico(ctx);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    SpiderLifeAlertSpeaker.speak(ctx,
                            "Memoria azzerata. Ripartiamo da zero.");
                } catch (Exception ignored) {
                }
            });
            return;
        }
        // The HTTP call runs on its own daemon thread, because the voice callback must not block.
        // A null, blank or failed answer is only logged, and nothing is spoken.
        Thread t = new Thread(() -> {
            String r = null;
            try {
                r = chiediAlPonte(ctx, domanda);
            } catch (Throwable e) {
                android.util.Log.w("EdithVoiceLog", "chat nativa fallita: " + e);
            }
            if (r == null || r.trim().isEmpty()) {
                android.util.Log.w("EdithVoiceLog", "chat nativa: nessuna risposta per \"" + domanda + "\"");
                return;
            }
            final String risp = r.trim();
            android.util.Log.i("EdithVoiceLog", "RISPOSTA NATIVA: " + risp);
            final EdithVoiceEngine eng = EdithVoiceEngine.get(ctx);
            // Speaking happens on the main thread. Two resume paths are installed: the speaker's
            // end-of-speech callback, and a delayed fallback in case that callback never fires.
            // Both check for PAUSED, so the later one does nothing if the engine has already left
            // that mode.
            new Handler(Looper.getMainLooper()).post(() -> {
                try { eng.pauseForTts(); } catch (Exception ignored) {}
                SpiderLifeAlertSpeaker.setOnFine(() -> {
                    try {
                        if (eng.getMode() == EdithVoiceEngine.Mode.PAUSED) {
                            eng.resumeAfterTts();
                        }
                    } catch (Exception ignored) {}
                });
                try {
                    SpiderLifeAlertSpeaker.speak(ctx, risp);
                } catch (Exception e) {
                    android.util.Log.w("EdithVoiceLog", "voce nativa fallita: " + e);
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        if (eng.getMode() == EdithVoiceEngine.Mode.PAUSED) {
                            eng.resumeAfterTts();
                        }
                    } catch (Exception ignored) {}
                }, Math.min(25000, 1500 + risp.length() * 65L));
            });
        }, "chat-nativa");
        t.setDaemon(true);
        t.start();
    }

    // --- Storico conversazione (condiviso con il ponte) ---
    static String storicoJson(Context ctx) {
        try {
            return ctx.getSharedPreferences("skylex", Context.MODE_PRIVATE)
                    .getString("chat_storico", "[]");
        } catch (Exception e) {
            return "[]";
        }
    }

    // Removing the key makes the next storicoJson read return "[]", which starts a fresh
    // conversation.
    static void azzeraStorico(Context ctx) {
        try {
            ctx.getSharedPreferences("skylex", Context.MODE_PRIVATE).edit()
                    .remove("chat_storico").apply();
        } catch (Exception ignored) {
        }
    }

    // Rewrites the whole array: the newest old entries plus the new user/assistant pair. If the
    // stored string fails to parse, the exception is swallowed and the history is left unchanged.
    private static void salvaStorico(Context ctx, String dom, String risp) {
        try {
            JSONArray vecchio = new JSONArray(storicoJson(ctx));
            JSONArray nuovo = new JSONArray();
            // Keeps at most STORICO_MAX-2 old entries so the two new ones fit. Example: 40 stored
            // gives da=2, so 38 are copied and 2 added, for 40; 10 stored gives da=0, for 12 in
            // total.
            int da = Math.max(0, vecchio.length() - (STORICO_MAX - 2));
            for (int i = da; i < vecchio.length(); i++) {
                nuovo.put(vecchio.get(i));
            }
            // Entries use role/content pairs in user-then-assistant order, and the same array is
            // sent back to the bridge as storico.
            nuovo.put(new JSONObject().put("role", "user").put("content", dom));
            nuovo.put(new JSONObject().put("role", "assistant").put("content", risp));
            ctx.getSharedPreferences("skylex", Context.MODE_PRIVATE).edit()
                    .putString("chat_storico", nuovo.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Comando voce "nuova conversazione": riconosce solo le frasi chiave. */
    private static boolean eComandoNuovaConversazione(String t) {
        // Lowercased with the Italian locale, then matched anywhere in the text between word
        // boundaries. Example: "ok, nuova chat per favore" matches; "nuovachat" does not, because
        // the phrase needs its space.
        String s = (t == null ? "" : t.toLowerCase(Locale.ITALIAN));
        return s.matches(".*\\b(nuova conversazione|nuova chat|ricomincia da capo|dimentica tutto|azzera la memoria)\\b.*");
    }

    /** POST su http://host:8120/api/chat, con storico condiviso. Null se il ponte risponde con errore HTTP. */
    private static String chiediAlPonte(Context ctx, String domanda) throws Exception {
        // The host comes from SkylexServerStt. The URL is plain HTTP on port 8120.
        String host = SkylexServerStt.hostOf(ctx);
        URL u = new URL("http://" + host + ":8120/api/chat");
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // A 4 s connect timeout and a 30 s read timeout. A timeout throws up to the chat
            // thread in rispostaNativa, where it is logged and nothing is spoken.
            conn.setConnectTimeout(4_000);
            conn.setReadTimeout(30_000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            JSONObject body = new JSONObject();
            body.put("message", domanda);
            try {
                // History is best effort. If the stored string is not a valid array, the body is
                // sent without storico.
                body.put("storico", new JSONArray(storicoJson(ctx)));
            } catch (Exception ignored) {
            }
            body.put("voce", true);
            // The body carries message, storico when it parses, and voce=true, encoded as UTF-8 to
            // match the declared charset.
            conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            int code = conn.getResponseCode();
            // For codes of 400 and above the error stream is read, so its size can be logged. The
            // null check in the loop covers a missing error stream.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while (in != null && (n = in.read(tmp)) > 0) {
                bo.write(tmp, 0, n);
            }
            String raw = new String(bo.toByteArray(), "UTF-8");
            android.util.Log.i("EdithVoiceLog", "chat nativa http=" + code + " host=" + host + " bytes=" + raw.length());
            // Any HTTP error ends with null after logging. The history is not touched, so failed
            // turns are not stored.
            if (code >= 400) {
                return null;
            }
            // A 2xx body must be a JSON object, otherwise JSONException is thrown to the caller.
            // Four keys are tried in order and the first non-empty value wins. Example:
            // {"reply":"ciao"} leaves risposta and response empty and returns "ciao".
            JSONObject j = new JSONObject(raw);
            String out = j.optString("risposta", "");
            if (out.isEmpty()) out = j.optString("response", "");
            if (out.isEmpty()) out = j.optString("reply", "");
            if (out.isEmpty()) out = j.optString("text", "");
            // The history is saved only for a non-empty answer, so a reply under none of the four
            // keys leaves the stored history unchanged.
            if (!out.isEmpty()) {
                salvaStorico(ctx, domanda, out);
            }
            return out;
        } finally {
            conn.disconnect();
        }
    }

    // Keeps only the permissions listed in this app's manifest, in the order given. If the package
    // lookup fails, the input array is returned unfiltered.
    private String[] filterDeclaredPermissions(String[] wanted) {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            Set<String> declared = new HashSet<>();
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) declared.add(p);
            }
            List<String> out = new ArrayList<>();
            for (String p : wanted) {
                if (declared.contains(p)) out.add(p);
            }
            return out.toArray(new String[0]);
        } catch (Exception e) {
            return wanted;
        }
    }

    // An empty array counts as all granted.
    private boolean allGranted(String[] perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(getContext(), p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Evita richieste doppie: cooldown, activity con focus e guardia MainActivity. */
    private boolean canAskPermissions() {
        if (reqInFlight) return false;
        long now = System.currentTimeMillis();
        if (now - lastReqAt < REQ_COOLDOWN_MS) return false;
        Activity act = getActivity();
        if (act == null || act.isFinishing()) return false;
        if (!act.hasWindowFocus()) return false;
        if (!MainActivity.puoChiederePermessi(getContext())) return false;
        return true;
    }

    // The essential set is the microphone, plus POST_NOTIFICATIONS on API 33 and higher. It is
    // filtered by the manifest, so the result can be empty.
    private String[] buildEssentialPermissions() {
        List<String> a = new ArrayList<>();
        a.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= 33) a.add(Manifest.permission.POST_NOTIFICATIONS);
        return filterDeclaredPermissions(a.toArray(new String[0]));
    }

    // Once this flag is true, requestAllPermissions resolves at once without a dialog, until the
    // app's preferences are cleared. If the preferences cannot be read, this returns false.
    private boolean permEssenzialiGiaChiesti() {
        try {
            return getContext().getSharedPreferences(PREF_PERM, Context.MODE_PRIVATE)
                    .getBoolean("chiesti_v1", false);
        } catch (Exception e) {
            return false;
        }
    }

    private void segnaPermEssenzialiChiesti() {
        try {
            getContext().getSharedPreferences(PREF_PERM, Context.MODE_PRIVATE)
                    .edit().putBoolean("chiesti_v1", true).apply();
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void requestAllPermissions(PluginCall call) {
        String[] perms = buildEssentialPermissions();
        if (perms.length == 0 || allGranted(perms) || permEssenzialiGiaChiesti() || (MainActivity.inPrimoPiano() && !canAskPermissions())) {
            JSObject ret = new JSObject();
            ret.put("", true);
            ret.put("status", buildStatus());
            call.resolve(ret);
            return;
        }
        /** Dialog di sistema SOLO in primo piano. */
        if (!MainActivity.inPrimoPiano()) {
            JSObject ret = new JSObject();
            ret.put("", true);
            ret.put("rinviato", true);
            ret.put("status", buildStatus());
            call.resolve(ret);
            return;
        }
        // The flag is saved before the dialog opens, so even if the result never arrives this
        // method does not show the dialog again.
        segnaPermEssenzialiChiesti();
        reqInFlight = true;
        lastReqAt = System.currentTimeMillis();
        pendingAllCall = call;
        // The call is resolved later, in handleRequestPermissionsResult, when the REQ_ALL result
        // comes back.
        ActivityCompat.requestPermissions(getActivity(), perms, REQ_ALL);
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_ALL) reqInFlight = false;
        if (requestCode == REQ_ALL) segnaPermEssenzialiChiesti();
        if (requestCode == REQ_ALL && pendingAllCall != null) {
            JSObject ret = new JSObject();
            ret.put("", true);
            ret.put("status", buildStatus());
            pendingAllCall.resolve(ret);
            pendingAllCall = null;
        }
    }

    // The list depends on the API level and is not filtered here. requestLifeGuardPermissions
    // filters it against the manifest before asking.
    private String[] buildAllPermissions() {
        List<String> a = new ArrayList<>();
        a.add(Manifest.permission.RECORD_AUDIO);
        a.add(Manifest.permission.SEND_SMS);
        a.add(Manifest.permission.READ_SMS);
        a.add(Manifest.permission.READ_CONTACTS);
        a.add(Manifest.permission.ACCESS_FINE_LOCATION);
        a.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        a.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= 29) a.add(Manifest.permission.ACTIVITY_RECOGNITION);
        a.add(Manifest.permission.BODY_SENSORS);
        if (Build.VERSION.SDK_INT >= 33) {
            a.add(Manifest.permission.POST_NOTIFICATIONS);
            a.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            a.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= 34) {
            // Health permissions are given as literal strings and added only on API 34 and higher.
            a.add("android.permission.health.READ_STEPS");
            a.add("android.permission.health.READ_WEIGHT");
            a.add("android.permission.health.READ_HEART_RATE");
        }
        return a.toArray(new String[0]);
    }

    @PluginMethod
    public void getPermissionsStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("status", buildStatus());
        call.resolve(ret);
    }

    // Builds the status object with a fixed set of keys. sms needs both SMS permissions, location
    // checks only fine location, notifications reports notification-listener access rather than
    // POST_NOTIFICATIONS, and health and media are constant values.
    private JSObject buildStatus() {
        Context ctx = getContext();
        JSObject s = new JSObject();
        s.put("microphone", granted(ctx, Manifest.permission.RECORD_AUDIO));
        s.put("sms", granted(ctx, Manifest.permission.READ_SMS) && granted(ctx, Manifest.permission.SEND_SMS));
        s.put("contacts", granted(ctx, Manifest.permission.READ_CONTACTS));
        s.put("location", granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION));
        s.put("notifications", isNotificationListenerEnabled());
        s.put("health", false);
        s.put("media", true);
        s.put("sensors", granted(ctx, Manifest.permission.BODY_SENSORS));
        return s;
    }

    private boolean granted(Context ctx, String p) {
        return ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isNotificationListenerEnabled() {
        // The secure setting is a colon-separated list of enabled listener components, so a
        // substring test for the package name is enough to find this app's listener.
        String flat = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(getContext().getPackageName());
    }

    @PluginMethod
    public void openPermissionSettings(PluginCall call) {
        String kind = call.getString("kind", "all");
        Activity act = getActivity();
        try {
            if ("notifications".equals(kind) || "all".equals(kind)) {
                act.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            } else if ("health".equals(kind)) {
                act.startActivity(new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"));
            } else {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + act.getPackageName()));
                act.startActivity(i);
            }
            JSObject ret = new JSObject();
            ret.put("", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void sendSms(PluginCall call) {
        String to = call.getString("");
        String body = call.getString("body");
        if (to == null || body == null) {
            call.reject("missing to/body");
            return;
        }
        if (!granted(getContext(), Manifest.permission.SEND_SMS)) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "permission_denied");
            call.resolve(ret);
            return;
        }
        try {
            SmsManager.getDefault().sendTextMessage(to, null, body, null, null);
            JSObject ret = new JSObject();
            ret.put("", true);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void readSms(PluginCall call) {
        int limit = call.getInt("limit", 10);
        JSArray arr = new JSArray();
        if (granted(getContext(), Manifest.permission.READ_SMS)) {
            try {
                Cursor c = getContext().getContentResolver().query(
                        Telephony.Sms.Inbox.CONTENT_URI,
                        new String[] { "address", "body", "date" },
                        null, null, "date DESC");
                if (c != null) {
                    int n = 0;
                    while (c.moveToNext() && n < limit) {
                        JSObject m = new JSObject();
                        m.put("from", c.getString(0));
                        m.put("body", c.getString(1));
                        m.put("date", c.getLong(2));
                        arr.put(m);
                        n++;
                    }
                    c.close();
                }
            } catch (Exception ignored) {
            }
        }
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("messages", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void composeEmail(PluginCall call) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + Uri.encode(call.getString("", ""))));
            i.putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", ""));
            i.putExtra(Intent.EXTRA_TEXT, call.getString("body", ""));
            getActivity().startActivity(Intent.createChooser(i, "Invia email"));
            JSObject ret = new JSObject();
            ret.put("", true);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void getRecentNotifications(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("items", EdithNotificationStore.snapshot(call.getInt("limit", 15)));
        call.resolve(ret);
    }

    /** True se il package è installato. */
    private boolean isPackageInstalled(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void isAppInstalled(PluginCall call) {
        String pkg = call.getString("package", "");
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("installed", isPackageInstalled(pkg));
        ret.put("package", pkg);
        call.resolve(ret);
    }

    @PluginMethod
    public void setBridgeMode(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", true);
        boolean speakNav = call.getBoolean("speakNav", true);
        boolean speakMessages = call.getBoolean("speakMessages", true);
        SharedPreferences prefs = getContext().getSharedPreferences("skylex_bridge", Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean("enabled", enabled)
                .putBoolean("speakNav", speakNav)
                .putBoolean("speakMessages", speakMessages)
                .putString("navApp", call.getString("navApp", "auto"))
                .apply();
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("enabled", enabled);
        ret.put("speakNav", speakNav);
        ret.put("speakMessages", speakMessages);
        call.resolve(ret);
    }

    /**
     * Navigazione GPS verso {@code dest}: {@code app} = "waze" | "google" | "auto".
     * In auto sceglie Waze se installato, altrimenti Google Maps.
     * Parametri opz. {@code lat} e {@code lng}: se validi hanno la precedenza su {@code dest}.
     */
    @PluginMethod
    public void openNavigation(PluginCall call) {
        String dest = call.getString("dest", "");
        String app = call.getString("app", "auto");
        Double lat = null; Double lng = null;
        try {
            com.getcapacitor.JSObject d = call.getData();
            if (d != null && d.has("lat") && !d.isNull("lat")) lat = d.getDouble("lat");
            if (d != null && d.has("lng") && !d.isNull("lng")) lng = d.getDouble("lng");
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        try {
            boolean hasWaze = isPackageInstalled("");
            boolean hasMaps = isPackageInstalled("com.google.android.apps.maps");
            // "auto" maps to "waze" or "google" depending on hasWaze; any other value is used as
            // given. A waze choice without the app installed falls through to the
            // google.navigation branch, and the reported app becomes "google".
            String chosen = "auto".equals(app) ? (hasWaze ? "waze" : "google") : app;
            Intent i;
            if (dest == null) dest = "";
            dest = dest.trim();
            // Coordinates win over dest only when both are present and neither is NaN. A single
            // coordinate is ignored.
            if (lat != null && lng != null && !Double.isNaN(lat) && !Double.isNaN(lng)) {
                if ("waze".equals(chosen) && hasWaze) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("" + lat + "," + lng + "&navigate=yes"));
                    i.setPackage("");
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
                    // The intent is pinned to the maps package only when it is installed.
                    // Otherwise the system picks any handler, and if there is none the catch
                    // resolves with an error.
                    if (hasMaps) i.setPackage("com.google.android.apps.maps");
                    chosen = "google";
                }
            } else {
                // With no usable coordinates, a dest that is empty after trimming resolves with
                // missing_dest without starting anything.
                if (dest.length() <= 0) {
                    ret.put("", false);
                    ret.put("error", "missing_dest");
                    call.resolve(ret);
                    return;
                }
                if ("waze".equals(chosen) && hasWaze) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?q=" + Uri.encode(dest) + "&navigate=yes"));
                    i.setPackage("");
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(dest)));
                    if (hasMaps) i.setPackage("com.google.android.apps.maps");
                    chosen = "google";
                }
            }
            // NEW_TASK is added because the intent is started from the plugin context, which may
            // not be an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            ret.put("", true);
            ret.put("app", chosen);
            ret.put("hasWaze", hasWaze);
            ret.put("hasMaps", hasMaps);
            call.resolve(ret);
        } catch (Exception e) {
            ret.put("", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    /**
     * WhatsApp: se {@code to} è un numero → wa.me link (apre app o browser).
     * Senza numero → intent generico {@code com.whatsapp} con testo precaricato.
     */
    @PluginMethod
    public void openWhatsApp(PluginCall call) {
        String to = call.getString("", "");
        String body = call.getString("body", "");
        JSObject ret = new JSObject();
        try {
            Intent i;
            if (to != null && to.length() > 0) {
                /** Numero → wa.me/<numeroSoloCifre>?text=<encoded>. */
                String num = to.replaceAll("[^0-9+]", "");
                Uri u = Uri.parse("https://wa.me/" + Uri.encode(num) + "?text=" + Uri.encode(body == null ? "" : body));
                i = new Intent(Intent.ACTION_VIEW, u);
            } else {
                /** Senza numero → intent generico WhatsApp con solo testo (l'utente sceglie il contatto). */
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.setPackage("com.whatsapp");
                i.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            ret.put("", true);
            call.resolve(ret);
        } catch (Exception e) {
            ret.put("", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    // ── RETE NATIVA: diagnostica rete lato telefono.
    // WiFi (SSID, RSSI dBm, barre 0-4, frequenza, link speed, IP) +
    // rete cellulare (operatore, tipo rete, roaming, segnale dBm) +
    // connettività attiva (tipo, metered/consumo).
    @PluginMethod
    public void reteNativa(PluginCall call) {
        JSObject out = new JSObject();
        out.put("piattaforma", "android-" + android.os.Build.VERSION.RELEASE);
        out.put("quando", System.currentTimeMillis());

        // 1) Connettività attiva + metered (consumo)
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    out.put("tipo", ni.getTypeName());          // WIFI / MOBILE
                    out.put("sottotipo", ni.getSubtypeName());  // LTE / NR / UMTS...
                    out.put("connesso", ni.isConnected());
                }
                // Reported even when there is no active network info, because it is read outside
                // the ni null check.
                out.put("aConsumo", cm.isActiveNetworkMetered());  // a consumo (mobile+hotspot)
                out.put("", cm.getActiveNetwork() == null ? null :
                        Boolean.valueOf(cm.getActiveNetwork().toString().contains("")));
            }
        } catch (Exception e) { out.put("erroreRete", String.valueOf(e.getMessage())); }

        // 2) WiFi dettagliato (SSID reale, RSSI dBm, barre 0-4, frequenza, link speed)
        try {
            WifiManager wm = (WifiManager)
                    getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    JSObject w = new JSObject();
                    String ssid = wi.getSSID();
                    // The system wraps real SSIDs in quotes. Example: the quoted string Casa
                    // becomes Casa. The placeholder string "<unknown ssid>" is turned into null.
                    if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
                        ssid = ssid.substring(1, ssid.length() - 1);
                    if ("<unknown ssid>".equals(ssid)) ssid = null; // manca permesso location
                    w.put("ssid", ssid);
                    int rssi = wi.getRssi();
                    w.put("", rssi);               // dBm esatti (segnale)
                    w.put("frequenzaMhz", wi.getFrequency());
                    w.put("velocitaMbps", wi.getLinkSpeed());
                    int ip = wi.getIpAddress();
                    if (ip != 0) {
                        // The int holds the address lowest byte first, so bytes are printed from
                        // the least significant. Example: 0x04030201 gives the numbers 1, 2, 3 and
                        // 4 in that order. A value of 0 means no address, and the field is
                        // omitted.
                        String ipStr = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "."
                                     + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
                        w.put("", ipStr);
                    }
                    // Barre 0-4 calcolate dal sistema (compat API)
                    try {
                        // Maps RSSI onto five levels, 0 to 4. Throwable is caught so an error in
                        // this static call cannot drop the rest of the WiFi object.
                        int livello = WifiManager.calculateSignalLevel(rssi, 5);
                        w.put("", livello);         // 0..4 (tacca barre)
                    } catch (Throwable ignored) {}
                    w.put("wifiAttivo", wm.isWifiEnabled());
                    out.put("wifi", w);
                }
            }
        } catch (Exception e) { out.put("erroreWifi", String.valueOf(e.getMessage())); }

        // 3) Rete cellulare dettagliata (operatore, tipo 5G/LTE/3G, segnale dBm)
        try {
            TelephonyManager tm = (TelephonyManager)
                    getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                JSObject c = new JSObject();
                String op = tm.getNetworkOperatorName();
                if (op != null && op.length() > 0) c.put("operatore", op);
                // On some API levels reading the network type needs phone-state permission. A
                // SecurityException here is caught by the outer try and recorded as
                // erroreTelefono, so the cellular object is not added.
                int tipo = tm.getDataNetworkType();
                c.put("tipoRete", tipo);
                c.put("tipoReteNome", nomeTipoRete(tipo));
                c.put("roaming", tm.isNetworkRoaming());
                // Segnale cellulare (richiede permesso location su alcuni device; try/catch)
                try {
                    // Cell info can need location permission. Its failure is caught separately, so
                    // the operator, type and roaming fields are still reported.
                    List<CellInfo> cells = tm.getAllCellInfo();
                    if (cells != null) {
                        c.put("celleVisibili", cells.size());
                        // 0 means no reading yet. Only values strictly between -160 and 0 are
                        // counted, and the strongest (least negative) wins. Example: readings
                        // -105, -88 and an unavailable placeholder give -88. If no reading counts,
                        // segnaleDbm is omitted.
                        int miglioreDbm = 0;
                        for (int i = 0; i < cells.size(); i++) {
                            CellInfo ci = cells.get(i);
                            int dbm = 0;
                            if (ci instanceof CellInfoLte) {
                                dbm = ((CellInfoLte) ci).getCellSignalStrength().getDbm();
                            } else if (ci instanceof CellInfoGsm) {
                                dbm = ((CellInfoGsm) ci).getCellSignalStrength().getDbm();
                            } else if (ci instanceof CellInfoWcdma) {
                                dbm = ((CellInfoWcdma) ci).getCellSignalStrength().getDbm();
                            } else if (ci instanceof CellInfoCdma) {
                                dbm = ((CellInfoCdma) ci).getCellSignalStrength().getDbm();
                            } else if (Build.VERSION.SDK_INT >= 29 && ci instanceof CellInfoNr) {
                                dbm = ((CellInfoNr) ci).getCellSignalStrength().getDbm();
                            }
                            if (dbm < 0 && dbm > -160 && (miglioreDbm == 0 || dbm > miglioreDbm)) { miglioreDbm = dbm; }
                        }
                        if (miglioreDbm != 0) c.put("segnaleDbm", miglioreDbm);
                    }
                } catch (Exception e) { c.put("erroreCelle", String.valueOf(e.getMessage())); }
                out.put("cellulare", c);
            }
        } catch (Exception e) { out.put("erroreTelefono", String.valueOf(e.getMessage())); }

        call.resolve(out);
    }

    /** Nome del tipo di rete cellulare. */
    private static String nomeTipoRete(int tipo) {
        // Maps network-type codes to labels. Codes with no case fall to the default, for example
        // 99 gives "tipo-99".
        switch (tipo) {
            case android.telephony.TelephonyManager.NETWORK_TYPE_NR:      return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:      return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:    return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:     return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:    return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:    return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:     return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:     return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:     return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:   return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:   return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:   return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:    return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:     return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:     return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:    return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_GSM:      return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN:    return "";
            case 19:                                                       return "";
            case android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN:  return "sconosciuto";
            default: return "tipo-" + tipo;
        }
    }

    @PluginMethod
    public void getHealthSummary(PluginCall call) {
        call.resolve(EdithHealthHelper.read(getContext()));
    }

    @PluginMethod
    public void mediaControl(PluginCall call) {
        String action = call.getString("action", "play");
        MediaController ctrl = findMediaController();
        JSObject ret = new JSObject();
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (ctrl != null) {
            try {
                if ("play".equals(action)) ctrl.getTransportControls().play();
                else if ("pause".equals(action)) ctrl.getTransportControls().pause();
                else if ("next".equals(action)) ctrl.getTransportControls().skipToNext();
                else if ("previous".equals(action)) ctrl.getTransportControls().skipToPrevious();
                ret.put("", true);
            } catch (Exception e) {
                ret.put("", false);
                ret.put("error", e.getMessage());
            }
        } else {
            int key = KeyEvent.KEYCODE_MEDIA_PLAY;
            if ("pause".equals(action)) key = KeyEvent.KEYCODE_MEDIA_PAUSE;
            else if ("next".equals(action)) key = KeyEvent.KEYCODE_MEDIA_NEXT;
            else if ("previous".equals(action)) key = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            // Down then up, so receivers see one complete key press.
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            ret.put("", true);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getNowPlaying(PluginCall call) {
        MediaController ctrl = findMediaController();
        JSObject ret = new JSObject();
        if (ctrl != null && ctrl.getMetadata() != null) {
            ret.put("", true);
            ret.put("title", ctrl.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
            ret.put("artist", ctrl.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
            ret.put("app", ctrl.getPackageName());
        } else {
            ret.put("", false);
        }
        call.resolve(ret);
    }

    private MediaController findMediaController() {
        try {
            MediaSessionManager msm = (MediaSessionManager) getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            // Listing sessions requires the notification-listener component to be enabled. When it
            // is not, the SecurityException is caught and null is returned, and callers fall back
            // to key events.
            List<MediaController> sessions = msm.getActiveSessions(new ComponentName(getContext(), EdithNotificationListener.class));
            if (sessions != null && !sessions.isEmpty()) return sessions.get(0);
        } catch (SecurityException ignored) {
        }
        return null;
    }

    @PluginMethod
    public void requestLifeGuardPermissions(PluginCall call) {
        List<String> a = new ArrayList<>(Arrays.asList(buildAllPermissions()));
        a.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 31) {
            a.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            a.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        String[] perms = filterDeclaredPermissions(a.toArray(new String[0]));
        if (perms.length == 0 || allGranted(perms)) {
            JSObject ret = new JSObject();
            ret.put("", true);
            ret.put("status", buildStatus());
            call.resolve(ret);
            return;
        }
        // When the guards refuse, the call still resolves, with the current status and no dialog,
        // so callers must read the status to see what is missing.
        if (!canAskPermissions()) {
            JSObject ret = new JSObject();
            ret.put("", true);
            ret.put("status", buildStatus());
            call.resolve(ret);
            return;
        }
        reqInFlight = true;
        lastReqAt = System.currentTimeMillis();
        pendingAllCall = call;
        ActivityCompat.requestPermissions(getActivity(), perms, REQ_ALL);
    }

    @PluginMethod
    public void startLifeGuard(PluginCall call) {
        String visionUrl = call.getString("visionUrl", "http://192.168.1.14:5003");
        int pollMs = call.getInt("pollMs", 750);
        boolean useGlasses = call.getBoolean("useGlasses", true);
        if (useGlasses && !SpiderGlassesTrust.isPaired(getContext())
                && !SpiderGlassesTrust.insecureLab(getContext())) {
            call.reject("Pairing occhiali richiesto — scanGlassesQr o pairGlassesFromJson");
            return;
        }
        String glassesUrl = SpiderGlassesTrust.getGlassesUrl(getContext());
        String jsUrl = call.getString("glassesUrl", "");
        if (jsUrl != null && !jsUrl.isEmpty() && SpiderGlassesTrust.insecureLab(getContext())) {
            glassesUrl = jsUrl;
        }
        Intent svc = new Intent(getContext(), SpiderLifeGuardService.class);
        svc.putExtra(SpiderLifeGuardService.KEY_VISION_URL, visionUrl);
        if (glassesUrl != null && !glassesUrl.isEmpty()) {
            svc.putExtra(SpiderLifeGuardService.KEY_GLASSES_URL, glassesUrl);
        }
        svc.putExtra(SpiderLifeGuardService.KEY_USE_GLASSES, useGlasses);
        svc.putExtra(SpiderLifeGuardService.KEY_POLL_MS, pollMs);
        if (Build.VERSION.SDK_INT >= 26) {
            getContext().startForegroundService(svc);
        } else {
            getContext().startService(svc);
        }
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", true);
        ret.put("useGlasses", useGlasses);
        ret.put("glasses_url", glassesUrl != null ? glassesUrl : "");
        call.resolve(ret);
    }

    /** Prova la cattura di un JPEG dagli occhiali e ne verifica dimensione e intestazione. */
    @PluginMethod
    public void probeGlassesFrame(PluginCall call) {
        new Thread(() -> {
            try {
                SpiderGlassesFrameClient client = new SpiderGlassesFrameClient(getContext());
                byte[] jpg = client.captureJpegTrusted();
                JSObject ret = new JSObject();
                ret.put("", jpg != null && jpg.length > 200);
                ret.put("bytes", jpg != null ? jpg.length : 0);
                ret.put("", jpg != null && jpg.length >= 3
                        && (jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
                ret.put("glasses_url", SpiderGlassesTrust.getGlassesUrl(getContext()));
                ret.put("cam_bases", SpiderGlassesTrust.getCamBasesJson(getContext()));
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("probeGlassesFrame: " + e.getMessage());
            }
        }, "probe-glasses-frame").start();
    }

    @PluginMethod
    public void stopLifeGuard(PluginCall call) {
        // Stops the service by intent and reports running=false at once, without checking the
        // holder flag.
        getContext().stopService(new Intent(getContext(), SpiderLifeGuardService.class));
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void isLifeGuardRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        // Read from a static flag in the service holder, so the value is only as current as the
        // service keeps it.
        ret.put("running", SpiderLifeGuardServiceHolder.running);
        call.resolve(ret);
    }

    /** Avvia lo stream camera verso il server vision. */
    @PluginMethod
    public void startCamStream(PluginCall call) {
        // Starts the camera stream service with the given vision URL and a frame rate of 1 by
        // default, and reports running at once.
        String vision = call.getString("visionUrl", "http://192.168.1.14:5003");
        int fps = call.getInt("fps", 1);
        SkylexCamStreamService.start(getContext(), vision, fps);
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", true);
        ret.put("visionUrl", vision);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopCamStream(PluginCall call) {
        SkylexCamStreamService.stop(getContext());
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void isCamStreamRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", SkylexCamStreamService.isRunning());
        try {
            // The summary is returned as a flattened object when it parses as JSON. Otherwise the
            // raw string is returned.
            ret.put("summary", jsFromJson(new JSONObject(SkylexCamStreamService.lastSummary())));
        } catch (Exception e) {
            ret.put("summary", SkylexCamStreamService.lastSummary());
        }
        call.resolve(ret);
    }

    /** Bridge bidirezionale casa: foreground service. */
    @PluginMethod
    public void startReception(PluginCall call) {
        // Starts the reception service for the given WebSocket URL and echoes that URL back.
        String url = call.getString("url", "wss://home-bridge.example/ws/casa");
        SkylexReceptionService.start(getContext(), url);
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", true);
        ret.put("url", url);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopReception(PluginCall call) {
        SkylexReceptionService.stop(getContext());
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void isReceptionRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("running", SkylexReceptionService.isRunning());
        try {
            // Same pattern as the camera summary: the parsed and flattened state when it parses,
            // else the raw string.
            ret.put("stato", jsFromJson(new JSONObject(SkylexReceptionService.statoJson())));
        } catch (Exception e) {
            ret.put("stato", SkylexReceptionService.statoJson());
        }
        call.resolve(ret);
    }

    /** Deve restare in background (LifeGuard foreground service). */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // Tries the per-app exemption request first. If that fails, it opens the general battery
        // optimization list, and it rejects only when both fail.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(i);
            JSObject ret = new JSObject();
            ret.put("", true);
            call.resolve(ret);
        } catch (Exception e) {
            try {
                getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                JSObject ret = new JSObject();
                ret.put("", true);
                call.resolve(ret);
            } catch (Exception e2) {
                call.reject(e2.getMessage());
            }
        }
    }

    @PluginMethod
    public void getGlassesTrustStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        // Reports the pairing flag, stored device id, current glasses URL, lab mode and camera
        // bases, all read from the trust store.
        ret.put("paired", SpiderGlassesTrust.isPaired(getContext()));
        ret.put("device_id", SpiderGlassesTrust.prefs(getContext()).getString("device_id", ""));
        ret.put("glasses_url", SpiderGlassesTrust.getGlassesUrl(getContext()));
        ret.put("insecure_lab", SpiderGlassesTrust.insecureLab(getContext()));
        ret.put("cam_bases", SpiderGlassesTrust.getCamBasesJson(getContext()));
        call.resolve(ret);
    }

    /**
     * BLE onboarding: scansiona i dispositivi advertised dagli occhiali e avvia
     * il bonding Android.
     *
     * Scansiona per {@code scanMs} (default 10000ms, limitato a 3000-15000) e cerca il primo
     * device il cui name inizia con prefix (default {@code "SPIDER-"}); con {@code allowGeneric}
     * accetta anche nomi generici. Rimuove un eventuale bond precedente e tenta
     * {@code createBond()}. Ritorna i dati del device trovato + bond state.
     */
    @PluginMethod
    public void autoPairGlassesBle(PluginCall call) {
        BluetoothManager mgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "bluetooth_disabled");
            call.resolve(ret);
            return;
        }
        final int scanMs = Math.max(3_000, Math.min(15_000, call.getInt("scanMs", 10_000)));
        final String prefix = call.getString("prefix", "SPIDER-");
        final boolean allowGeneric = call.getBoolean("allowGeneric", false);

        final AtomicReference<BluetoothDevice> found = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch is released on the first match, but results that arrive before stopScan can
        // still replace the stored device. Devices with no advertised name are skipped.
        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice dev = result.getDevice();
                String name = dev.getName();
                if (name == null) return;
                boolean match = name.startsWith(prefix)
                        || (allowGeneric && (name.contains("SPIDER") || name.contains("")));
                if (!match) return;
                found.set(dev);
                latch.countDown();
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A scan failure releases the latch at once. With nothing found, the method
                // resolves no_spider_device_found instead of waiting out the timeout.
                latch.countDown();
            }
        };

        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Null filters scan every advertiser, and matching is done in the callback. If nothing
            // matches, await returns after scanMs and the scan is then stopped.
            adapter.getBluetoothLeScanner().startScan(null, settings, cb);
            latch.await(scanMs, TimeUnit.MILLISECONDS);
            adapter.getBluetoothLeScanner().stopScan(cb);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "scan_error: " + e.getMessage());
            call.resolve(ret);
            return;
        }

        BluetoothDevice dev = found.get();
        if (dev == null) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "no_spider_device_found");
            call.resolve(ret);
            return;
        }

        try {
            // Any earlier bond is removed through reflection on a hidden method, and failures are
            // ignored. The 400 ms pause gives the stack time before createBond.
            try {
                Method m = dev.getClass().getMethod("removeBond");
                m.invoke(dev);
                Log.i("EdithBle", "autoPairGlassesBle: removed old bond for " + dev.getAddress());
                Thread.sleep(400);
            } catch (Exception ignored) {}
            // createBond reports whether bonding was started, not whether it finished. bondState
            // is read right away and may still show the bonding-in-progress state.
            boolean bonded = dev.createBond();
            Log.i("EdithBle", "autoPairGlassesBle: createBond returned " + bonded
                    + " for " + dev.getName() + " " + dev.getAddress());
            JSObject ret = new JSObject();
            ret.put("", bonded);
            ret.put("bonded", bonded);
            ret.put("name", dev.getName());
            ret.put("address", dev.getAddress());
            ret.put("bondState", dev.getBondState());
            call.resolve(ret);
        } catch (SecurityException se) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "permission_bluetooth_connect");
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "bond_error: " + e.getMessage());
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void pairGlassesFromJson(PluginCall call) {
        String json = call.getString("json");
        if (json == null || json.isEmpty()) {
            JSObject o = new JSObject();
            o.put("device_id", call.getString("device_id", ""));
            o.put("pinned_cert_sha256", call.getString("pinned_cert_sha256", ""));
            o.put("session_secret_b64", call.getString("session_secret_b64", ""));
            o.put("glasses_url", call.getString("glasses_url", ""));
            json = o.toString();
        }
        boolean ok = SpiderGlassesPairing.pairFromLabJson(getContext(), json);
        if (!ok) {
            call.reject("pairing_failed");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("paired", true);
        ret.put("device_id", SpiderGlassesTrust.prefs(getContext()).getString("device_id", ""));
        ret.put("glasses_url", SpiderGlassesTrust.getGlassesUrl(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void scanGlassesQr(PluginCall call) {
        if (getActivity() == null) {
            call.reject("no_activity");
            return;
        }
        Intent i = new Intent(getActivity(), SpiderGlassesQrScanActivity.class);
        String gw = call.getString("glasses_url", call.getString("gateway_url", ""));
        if (gw != null && !gw.isEmpty()) {
            i.putExtra("gateway_url", gw);
        }
        startActivityForResult(call, i, "onGlassesQrResult");
    }

    @ActivityCallback
    private void onGlassesQrResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }
        String qr = result.getData().getStringExtra("qr_json");
        String gw = result.getData().getStringExtra("gateway_url");
        if (qr == null || qr.isEmpty()) {
            call.reject("empty_qr");
            return;
        }
        boolean ok = SpiderGlassesPairing.pairFromQr(getContext(), qr, gw);
        if (!ok) {
            call.reject("pairing_failed");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("paired", true);
        ret.put("device_id", SpiderGlassesTrust.prefs(getContext()).getString("device_id", ""));
        ret.put("glasses_url", SpiderGlassesTrust.getGlassesUrl(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void clearGlassesPairing(PluginCall call) {
        // Clears the pairing through the trust store and always reports success.
        SpiderGlassesTrust.clearPairing(getContext());
        JSObject ret = new JSObject();
        ret.put("", true);
        call.resolve(ret);
    }

    /** Owner debug record: configura e avvia/ferma la registrazione (solo debug build). */
    @PluginMethod
    public void setOwnerDebugRecord(PluginCall call) {
        if (!isDebugBuild()) {
            call.reject("debug_only");
            return;
        }
        boolean enabled = call.getBoolean("enabled", false);
        // A setting the call leaves out keeps its saved value.
        android.content.SharedPreferences saved = SpiderOwnerDebugRecord.prefs(getContext());
        String home = call.getString("home_ssid", "");
        String sync = call.getString("sync_url", saved.getString("sync_url", "http://192.168.1.12:8765"));
        String token = call.getString("token", saved.getString("sync_token", ""));
        // Numbers arrive as doubles and are cut to long. Example: 750.9 becomes 750. home_ssid is
        // written only when non-empty, while a token is written whenever present, so an explicit
        // empty token replaces the saved one.
        Double budget = call.getDouble("budget_bytes", (double) saved.getLong("budget_bytes", SpiderOwnerDebugRecord.DEF_BUDGET_BYTES));
        Double seg = call.getDouble("segment_ms", (double) saved.getLong("segment_ms", SpiderOwnerDebugRecord.DEF_SEGMENT_MS));
        Double poll = call.getDouble("poll_ms", (double) saved.getLong("poll_ms", SpiderOwnerDebugRecord.DEF_POLL_MS));
        long budgetL = budget == null ? SpiderOwnerDebugRecord.DEF_BUDGET_BYTES : budget.longValue();
        long segL = seg == null ? SpiderOwnerDebugRecord.DEF_SEGMENT_MS : seg.longValue();
        long pollL = poll == null ? SpiderOwnerDebugRecord.DEF_POLL_MS : poll.longValue();
        android.content.SharedPreferences.Editor ed =
                SpiderOwnerDebugRecord.prefs(getContext()).edit();
        ed.putBoolean("enabled", enabled);
        if (home != null && !home.isEmpty()) ed.putString("home_ssid", home);
        if (sync != null && !sync.isEmpty()) ed.putString("sync_url", sync);
        if (token != null) ed.putString("sync_token", token);
        ed.putLong("budget_bytes", budgetL);
        ed.putLong("segment_ms", segL);
        ed.putLong("poll_ms", pollL);
        ed.apply();
        if (enabled) {
            SpiderOwnerDebugRecorderService.start(getContext());
        } else {
            SpiderOwnerDebugRecorderService.stopSvc(getContext());
        }
        call.resolve(jsFromJson(SpiderOwnerDebugRecord.statusJson(getContext())));
    }

    @PluginMethod
    public void getOwnerDebugRecordStatus(PluginCall call) {
        // Returns the flattened recorder status.
        call.resolve(jsFromJson(SpiderOwnerDebugRecord.statusJson(getContext())));
    }

    /** Evento live aggiunto alla registrazione owner debug. */
    @PluginMethod
    public void ownerDebugAppendEvent(PluginCall call) {
        if (!isDebugBuild()) {
            call.reject("debug_only");
            return;
        }
        if (!SpiderOwnerDebugRecord.isEnabled(getContext())) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "disabled");
            call.resolve(ret);
            return;
        }
        String raw = call.getString("event", "");
        try {
            JSONObject ev = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
            SpiderOwnerDebugRecorderService.appendLiveEvent(ev);
            SpiderOwnerDebugRecord.appendEventGlobal(getContext(), ev);
            JSObject ret = new JSObject();
            ret.put("", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("bad_event");
        }
    }

    @PluginMethod
    public void ownerDebugSyncNow(PluginCall call) {
        if (!isDebugBuild()) {
            call.reject("debug_only");
            return;
        }
        final Context appCtx = getContext().getApplicationContext();
        // The sync runs on a worker thread, and the result is posted back to the main thread
        // before resolving.
        new Thread(() -> {
            JSONObject r = SpiderOwnerDebugSync.syncPending(appCtx);
            final JSObject ret = jsFromJson(r);
            new Handler(Looper.getMainLooper()).post(() -> call.resolve(ret));
        }).start();
    }

    @PluginMethod
    public void setGlassesInsecureLab(PluginCall call) {
        // Debug builds only. Lab mode relaxes the pairing checks in startLifeGuard, setGlassesUrl
        // and setAlwaysListen.
        if (!isDebugBuild()) {
            call.reject("debug_only");
            return;
        }
        boolean enabled = call.getBoolean("enabled", false);
        SpiderGlassesTrust.setInsecureLab(getContext(), enabled);
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("insecure_lab", enabled);
        call.resolve(ret);
    }

    /** Attiva/disattiva l'ascolto continuo wake word del motore voce nativo. */
    @PluginMethod
    public void setAlwaysListen(PluginCall call) {
        android.util.Log.i("EdithVoiceLog", "setAlwaysListen enabled=" + call.getBoolean("enabled", false));
        final boolean enabled = call.getBoolean("enabled", false);
        final boolean fastOwner = call.getBoolean("fastOwner", false);
        final String lang = call.getString("lang", "");
        // Runs on a worker thread. Enabling needs the microphone permission, plus a calibrated
        // wake profile unless lab mode is on. Disabling calls stopAll and then reports the
        // engine's actual state.
        new Thread(() -> {
            JSObject ret = new JSObject();
            try {
                if (enabled) {
                    if (!granted(getContext(), Manifest.permission.RECORD_AUDIO)) {
                        ret.put("", false);
                        ret.put("error", "permission_denied");
                        ret.put("enabled", false);
                        call.resolve(ret);
                        return;
                    }
                    boolean labOpen = SpiderGlassesTrust.insecureLab(getContext());
                    if (!labOpen && !EdithOwnerWake.hasCalibratedProfile(getContext())) {
                        ret.put("", false);
                        ret.put("error", "enrollment_required");
                        ret.put("enabled", false);
                        ret.put("wakeBackend", "off");
                        call.resolve(ret);
                        return;
                    }
                    boolean started = EdithVoiceEngine.get(getContext()).startWake(lang, fastOwner);
                    ret.put("", started);
                    ret.put("enabled", started);
                    ret.put("wakeBackend", EdithVoiceEngine.get(getContext()).getWakeBackend());
                    ret.put("owner", "voice_engine");
                    if (!started) ret.put("error", "wake_start_failed");
                } else {
                    EdithVoiceEngine.get(getContext()).stopAll();
                    ret.put("", true);
                    ret.put("enabled", EdithVoiceEngine.get(getContext()).isActive());
                    ret.put("wakeBackend", EdithVoiceEngine.get(getContext()).isActive()
                            ? EdithVoiceEngine.get(getContext()).getWakeBackend() : "off");
                    ret.put("owner", EdithVoiceEngine.get(getContext()).isActive()
                            ? "voice_engine" : "off");
                }
            } catch (Exception e) {
                ret.put("", false);
                ret.put("error", String.valueOf(e.getMessage()));
                ret.put("enabled", false);
            }
            call.resolve(ret);
        }, "edith-setAlwaysListen").start();
    }

    /**
     * TTS NATIVO Android per le risposte di Spider-Edith.
     * In ping-pong: mette in PAUSA l'ascolto wake cosi Edith non si auto-trigga sulla
     * propria voce, parla, e riprende l'ascolto dopo la durata stimata.
     */
    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null) text = "";
        text = text.trim();
        if (text.isEmpty()) {
            call.reject("empty_text");
            return;
        }
        // Text is trimmed and cut to 900 characters before speaking. Example: a 1200-character
        // reply is spoken as its first 900.
        final String frase = text.length() > 900 ? text.substring(0, 900) : text;

        // PING-PONG: pausa l'ascolto wake durante il TTS (no self-loop sulla propria voce)
        try { EdithVoiceEngine.get(getContext()).pauseForTts(); } catch (Exception ignored) {}

        // TTS nativo Android
        SpiderLifeAlertSpeaker.speak(getContext(), frase);

        // Ripresa automatica quando il TTS finisce: stima durata dal numero di caratteri.
        // (Il PluginMethod non deve bloccare; usiamo un Handler.)
        final int stima = Math.min(20000, 900 + frase.length() * 62);
        android.util.Log.i("EdithVoiceLog", "TTS nativo: " + frase.length() + " caratteri, stima " + stima + "");
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            try {
                EdithVoiceEngine eng = EdithVoiceEngine.get(getContext());
                if (eng.getMode() == EdithVoiceEngine.Mode.PAUSED) {
                    eng.resumeAfterTts();
                }
            } catch (Exception ignored) {}
        }, stima);

        // Resolves at once with the estimate. The call does not wait for speech to finish.
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("chars", frase.length());
        ret.put("stima_ms", stima);
        ret.put("motore", "android_tts");
        call.resolve(ret);
    }

    /** Stop del TTS nativo (es. utente interrompe). */
    @PluginMethod
    public void stopSpeak(PluginCall call) {
        try { SpiderLifeAlertSpeaker.stop(); } catch (Exception ignored) {}
        // Resumes without checking for PAUSED, unlike the timed resume paths.
        try { EdithVoiceEngine.get(getContext()).resumeAfterTts(); } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void captureVoiceFeatures(PluginCall call) {
        if (!granted(getContext(), Manifest.permission.RECORD_AUDIO)) {
            call.reject("permission_denied");
            return;
        }
        final int durationMs = call.getInt("durationMs", 3200);
        getActivity().runOnUiThread(() -> {
            new Thread(() -> {
                AudioRecord rec = null;
                try {
                    if (speechHelper != null) {
                        speechHelper.stop();
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    final int sampleRate = 44100;
                    int minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBuf <= 0) {
                        call.reject("audio_unavailable");
                        return;
                    }
                    rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2);
                    short[] buf = new short[minBuf];
                    rec.startRecording();
                    long end = System.currentTimeMillis() + durationMs;
                    double sumRms = 0, sumZcr = 0;
                    int frames = 0;
                    while (System.currentTimeMillis() < end) {
                        int n = rec.read(buf, 0, buf.length);
                        if (n > 0) {
                            double rms = 0;
                            int zcr = 0;
                            for (int i = 0; i < n; i++) {
                                // Samples are normalized to [-1, 1). Example: the read 16384,
                                // -16384, 16384, -16384 gives an RMS of 0.5 and three sign changes
                                // over four samples, a rate of 0.75.
                                double v = buf[i] / 32768.0;
                                rms += v * v;
                                if (i > 0 && (buf[i] >= 0) != (buf[i - 1] >= 0)) zcr++;
                            }
                            rms = Math.sqrt(rms / n);
                            sumRms += rms;
                            sumZcr += (double) zcr / n;
                            frames++;
                        }
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    rec.stop();
                    rec.release();
                    // A mean RMS below 0.002 is treated as silence and rejected with no_audio, as
                    // is a run with no successful reads.
                    if (frames == 0 || sumRms / frames < 0.002) {
                        call.reject("no_audio");
                        return;
                    }
                    JSObject ret = new JSObject();
                    ret.put("", true);
                    JSObject feat = new JSObject();
                    double mean = sumRms / frames;
                    double zcrMean = sumZcr / frames;
                    feat.put("", mean);
                    feat.put("", zcrMean);
                    feat.put("pitch", 0.35);
                    feat.put("", 0.33);
                    feat.put("mid", 0.33);
                    feat.put("high", 0.33);
                    ret.put("features", feat);
                    call.resolve(ret);
                } catch (Exception e) {
                    if (rec != null) rec.release();
                    call.reject(e.getMessage());
                }
            }).start();
        });
    }

    // Created lazily by startSpeechListen for non-continuous listening. captureVoiceFeatures and
    // stopSpeechListen stop it.
    private EdithSpeechHelper speechHelper;

    @PluginMethod
    public void startSpeechListen(PluginCall call) {
        if (!granted(getContext(), Manifest.permission.RECORD_AUDIO)) {
            JSObject ret = new JSObject();
            ret.put("", false);
            ret.put("error", "permission_denied");
            call.resolve(ret);
            return;
        }
        final boolean continuous = call.getBoolean("continuous", false);
        final boolean fastOwner = call.getBoolean("fastOwner", false);
        final String lang = call.getString("lang", "");
        getActivity().runOnUiThread(() -> {
            try {
                if (continuous) {
                    if (EdithVoiceEngine.get(getContext()).isActive()) {
                        JSObject ok = new JSObject();
                        ok.put("", true);
                        ok.put("already", true);
                        call.resolve(ok);
                        return;
                    }
                    boolean started = EdithVoiceEngine.get(getContext()).startWake(lang, fastOwner);
                    JSObject ok = new JSObject();
                    ok.put("", started);
                    ok.put("via", "voice_engine");
                    ok.put("wakeBackend", EdithVoiceEngine.get(getContext()).getWakeBackend());
                    if (!started) ok.put("error", "wake_start_failed");
                    call.resolve(ok);
                    return;
                }
                if (speechHelper == null) {
                    speechHelper = new EdithSpeechHelper((text, isFinal) -> {
                        JSObject o = new JSObject();
                        o.put("text", text);
                        o.put("isFinal", isFinal);
                        notifyListeners("speechRecognized", o);
                    });
                }
                if (speechHelper.isRunning()) {
                    JSObject ok = new JSObject();
                    ok.put("", true);
                    ok.put("already", true);
                    call.resolve(ok);
                    return;
                }
                speechHelper.start(getContext(), lang, false);
                JSObject ok = new JSObject();
                ok.put("", true);
                call.resolve(ok);
            } catch (Exception e) {
                JSObject ret = new JSObject();
                ret.put("", false);
                ret.put("error", e.getMessage());
                call.resolve(ret);
            }
        });
    }

    @PluginMethod
    public void isSpeechListening(PluginCall call) {
        // True when either the voice engine or the one-shot helper is running.
        boolean on = EdithVoiceEngine.get(getContext()).isActive() || (speechHelper != null && speechHelper.isRunning());
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("listening", on);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopSpeechListen(PluginCall call) {
        final boolean force = call.getBoolean("force", false);
        // Stops the one-shot helper and the voice engine together, on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (speechHelper != null) speechHelper.stop();
            EdithVoiceEngine.get(getContext()).stopAll();
            JSObject ok = new JSObject();
            ok.put("", true);
            call.resolve(ok);
        });
    }

    /** Pausa l'ascolto wake word durante TTS/riproduzione. */
    @PluginMethod
    public void pauseWake(PluginCall call) {
        // Pauses the engine on the UI thread, with no check of its current mode.
        getActivity().runOnUiThread(() -> {
            EdithVoiceEngine.get(getContext()).pauseForTts();
            JSObject ok = new JSObject();
            ok.put("", true);
            call.resolve(ok);
        });
    }

    /** Riprendi ascolto wake dopo risposta. */
    @PluginMethod
    public void resumeWake(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            EdithVoiceEngine eng = EdithVoiceEngine.get(getContext());
            // Resumes only from PAUSED, so calling this while the engine is stopped or already
            // listening does nothing.
            if (eng.getMode() == EdithVoiceEngine.Mode.PAUSED) {
                eng.resumeAfterTts();
            }
            JSObject ok = new JSObject();
            ok.put("", true);
            call.resolve(ok);
        });
    }

    /** Stato del motore voce wake word. */
    @PluginMethod
    public void getVoiceEngineStatus(PluginCall call) {
        // Reports the engine's active flag, its mode name and its wake backend. owner is derived
        // from the active flag.
        EdithVoiceEngine eng = EdithVoiceEngine.get(getContext());
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("active", eng.isActive());
        ret.put("mode", eng.getMode().name());
        ret.put("wakeBackend", eng.getWakeBackend());
        ret.put("owner", eng.isActive() ? "voice_engine" : "off");
        ret.put("", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void captureWakeClip(PluginCall call) {
        final boolean micGranted = granted(getContext(), Manifest.permission.RECORD_AUDIO);
        final int index = call.getInt("index", 0);
        final int durationMs = call.getInt("durationMs", 4000);
        final String kindIn = call.getString("kind", "skylex");
        final String kind = "neg".equalsIgnoreCase(kindIn) ? "neg" : "skylex";
        getActivity().runOnUiThread(() -> {
            new Thread(() -> {
                AudioRecord rec = null;
                try {
                    File dir = new File(getContext().getFilesDir(), "wakeword");
                    if (!dir.exists()) dir.mkdirs();
                    File out = new File(dir, kind + "_" + index + ".wav");
                    int sampleRate = 16000;
                    ByteArrayOutputStream pcmBuf = new ByteArrayOutputStream();

                    /** Prima prova il mic degli occhiali; se non risponde, usa il mic del telefono. */
                    boolean fromSense = false;
                    String urlGlasses = SpiderGlassesTrust.getGlassesUrl(getContext());
                    String urlMic = SpiderGlassesTrust.prefs(getContext()).getString("glasses_mic_url", null);
                    if (urlMic == null || urlMic.isEmpty()) urlMic = "http://192.168.1.14:5011";
                    long endAt = System.currentTimeMillis() + Math.max(800, durationMs);
                    while (System.currentTimeMillis() < endAt) {
                        // The glasses mic is polled in slices of at most 400 ms, and a remainder
                        // under 40 ms ends the loop. A single failed slice discards everything
                        // gathered so far, and the phone microphone is used instead.
                        int slice = (int) Math.min(400, endAt - System.currentTimeMillis());
                        if (slice < 40) break;
                        SpiderGlassesMicClient.Chunk ch = SpiderGlassesMicClient.fetch(urlGlasses, urlMic, slice);
                        if (ch != null && ch.pcm != null) {
                            fromSense = true;
                            for (short s : ch.pcm) {
                                // Each sample is written low byte first, which is 16-bit
                                // little-endian PCM. Example: 0x1234 gives 0x34 then 0x12, and -2
                                // gives 0xFE then 0xFF.
                                pcmBuf.write(s & 0xff);
                                pcmBuf.write((s >> 8) & 0xff);
                            }
                        } else {
                            fromSense = false;
                            pcmBuf.reset();
                            break;
                        }
                    }

                    // 1600 bytes is 800 samples, which is 50 ms at 16 kHz. Less than that from the
                    // glasses also falls back to the phone mic, which needs the permission
                    // captured when the call started.
                    if (!fromSense || pcmBuf.size() < 1600) {
                        // The glasses did not answer: the phone microphone needs the permission.
                        if (!micGranted) {
                            call.reject("permission_denied");
                            return;
                        }
                        pcmBuf.reset();
                        int minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2);
                        short[] buf = new short[minBuf];
                        rec.startRecording();
                        long end = System.currentTimeMillis() + Math.max(800, durationMs);
                        // Unlike captureVoiceFeatures, this loop does not sleep. It relies on read
                        // blocking until samples are available, so no audio is skipped.
                        while (System.currentTimeMillis() < end) {
                            int n = rec.read(buf, 0, buf.length);
                            if (n > 0) {
                                for (int i = 0; i < n; i++) {
                                    pcmBuf.write(buf[i] & 0xff);
                                    pcmBuf.write((buf[i] >> 8) & 0xff);
                                }
                            }
                        }
                        try { rec.stop(); } catch (Exception ignored) {}
                        try { rec.release(); } catch (Exception ignored) {}
                    }

                    byte[] pcm = pcmBuf.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        // The header is written before the data because it needs the final PCM
                        // length, which is known only after capture.
                        writeWavHeader(fos, pcm.length, sampleRate, 1, 16);
                        fos.write(pcm);
                    }
                    JSObject ret = new JSObject();
                    ret.put("", true);
                    ret.put("path", out.getAbsolutePath());
                    ret.put("index", index);
                    ret.put("kind", kind);
                    ret.put("source", fromSense ? "sense_beam" : "phone_mic");
                    call.resolve(ret);
                } catch (Exception e) {
                    if (rec != null) try { rec.release(); } catch (Exception ignored) {}
                    call.reject("capture_failed: " + e.getMessage());
                }
            }).start();
        });
    }

    // Writes the 44-byte PCM WAV header. Example: 16000 Hz mono 16-bit gives a byte rate of 32000
    // and a block align of 2. Four seconds gives pcmLen 128000 and a RIFF chunk size of 128036.
    private void writeWavHeader(OutputStream out, int pcmLen, int rate, int ch, int bits) throws IOException {
        int byteRate = rate * ch * bits / 8;
        int chunk = 36 + pcmLen;
        out.write(new byte[] { 'R', 'I', 'F', 'F' });
        writeIntLE(out, chunk);
        out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
        writeIntLE(out, 16);
        writeShortLE(out, (short) 1);
        writeShortLE(out, (short) ch);
        writeIntLE(out, rate);
        writeIntLE(out, byteRate);
        writeShortLE(out, (short) (ch * bits / 8));
        writeShortLE(out, (short) bits);
        out.write(new byte[] { 'd', 'a', 't', 'a' });
        writeIntLE(out, pcmLen);
    }

    // Little-endian 32-bit. Example: 36 is written as 0x24, 0, 0, 0.
    private void writeIntLE(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private void writeShortLE(OutputStream out, short v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private int countWakeClipsOnDisk() {
        return EdithOwnerWake.countPosClips(getContext());
    }

    private int countNegClipsOnDisk() {
        return EdithOwnerWake.countNegClips(getContext());
    }

    /** SPIDER-WAKE: stato enrollment detector. */
    @PluginMethod
    public void getWakeEnrollmentStatus(PluginCall call) {
        // complete mirrors calibrated. The threshold is loaded from the stored profile and
        // reported only when calibrated.
        int onDisk = countWakeClipsOnDisk();
        int negDisk = countNegClipsOnDisk();
        boolean calibrated = EdithOwnerWake.hasCalibratedProfile(getContext());
        android.content.SharedPreferences prefs = getContext().getSharedPreferences("skylex_wake", Context.MODE_PRIVATE);
        int saved = prefs.getInt("clips", 0);
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("clipsOnDisk", onDisk);
        ret.put("negOnDisk", negDisk);
        ret.put("clipsSaved", saved);
        ret.put("posExpected", EdithOwnerWake.POS_COUNT);
        ret.put("negExpected", EdithOwnerWake.NEG_COUNT);
        ret.put("calibrated", calibrated);
        ret.put("seeded", prefs.getBoolean("seeded", false));
        ret.put("complete", calibrated);
        ret.put("enrolledAt", prefs.getLong("enrolled_at", 0));
        if (calibrated) {
            EdithOwnerWake.loadProfile(getContext());
            ret.put("threshold", EdithOwnerWake.getThreshold());
        }
        call.resolve(ret);
    }

    /**
     * Calibra il detector dai clip registrati.
     * Richiede almeno 8 clip positivi e 4 negativi.
     */
    @PluginMethod
    public void finishWakeEnrollment(PluginCall call) {
        // The minimums come from EdithOwnerWake.POS_COUNT and NEG_COUNT. The count and negCount
        // arguments are only echoed back. The calibration figures are returned whether it succeeds
        // or not, and preferences change only on success.
        int reqCount = call.getInt("count", EdithOwnerWake.POS_COUNT);
        int reqNeg = call.getInt("negCount", EdithOwnerWake.NEG_COUNT);
        int onDisk = countWakeClipsOnDisk();
        int negDisk = countNegClipsOnDisk();
        android.content.SharedPreferences prefs = getContext().getSharedPreferences("skylex_wake", Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        ret.put("clipsOnDisk", onDisk);
        ret.put("negOnDisk", negDisk);
        if (onDisk < EdithOwnerWake.POS_COUNT || negDisk < EdithOwnerWake.NEG_COUNT) {
            ret.put("", false);
            ret.put("error", "missing_clips");
            ret.put("count", onDisk);
            ret.put("expected", EdithOwnerWake.POS_COUNT);
            ret.put("negExpected", EdithOwnerWake.NEG_COUNT);
            call.resolve(ret);
            return;
        }
        EdithOwnerWake.CalibResult cal = EdithOwnerWake.calibrateFromClips(getContext());
        ret.put("minPos", cal.getMinPos());
        ret.put("maxNeg", cal.getMaxNeg());
        ret.put("threshold", cal.getThreshold());
        if (!cal.getOk()) {
            ret.put("", false);
            ret.put("error", cal.getError() != null ? cal.getError() : "calibrate_failed");
            ret.put("calibrated", false);
            call.resolve(ret);
            return;
        }
        prefs.edit()
                .putInt("clips", EdithOwnerWake.POS_COUNT)
                .putInt("neg_clips", EdithOwnerWake.NEG_COUNT)
                .putLong("enrolled_at", System.currentTimeMillis())
                .putFloat("threshold", cal.getThreshold())
                .remove("no_seed")
                .apply();
        ret.put("", true);
        ret.put("count", reqCount);
        ret.put("negCount", reqNeg);
        ret.put("calibrated", true);
        ret.put("complete", true);
        ret.put("negRejected", cal.getNegRejected());
        call.resolve(ret);
    }

    /**
     * Azzera i clip negativi e la soglia.
     * what="all" cancella anche i clip positivi.
     */
    @PluginMethod
    public void resetWakeEnrollment(PluginCall call) {
        String what = call.getString("what", "neg");
        // Anything other than "all", including a missing value, which String.valueOf turns into
        // "null", resets only the negative clips. Both modes drop the saved threshold and the
        // negative count, so the detector needs calibrating again.
        boolean all = "all".equalsIgnoreCase(String.valueOf(what).trim());
        int removed = EdithOwnerWake.wipeClips(getContext(), !all);
        android.content.SharedPreferences prefs = getContext().getSharedPreferences("skylex_wake", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor ed = prefs.edit();
        ed.remove("neg_clips");
        ed.remove("threshold");
        if (all) {
            ed.remove("clips");
            ed.remove("enrolled_at");
        }
        ed.apply();
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("what", all ? "all" : "neg");
        ret.put("deleted", removed);
        ret.put("clipsOnDisk", countWakeClipsOnDisk());
        ret.put("negOnDisk", countNegClipsOnDisk());
        ret.put("calibrated", EdithOwnerWake.hasCalibratedProfile(getContext()));
        call.resolve(ret);
    }

    /** Cam bases gateway (JSON). */
    @PluginMethod
    public void setGlassesCamBases(PluginCall call) {
        // Looks for a string under cam_bases, then under json. If neither gives text, a raw
        // cam_bases value such as an object or array is turned into its JSON string.
        String json = call.getString("cam_bases", call.getString("json", ""));
        if (json == null || json.isEmpty()) {
            try {
                if (call.getData() != null && call.getData().has("cam_bases")) {
                    Object o = call.getData().get("cam_bases");
                    json = o != null ? String.valueOf(o) : "";
                }
            } catch (Exception ignored) {}
        }
        SpiderGlassesTrust.setCamBasesJson(getContext(), json);
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("cam_bases", SpiderGlassesTrust.getCamBasesJson(getContext()));
        call.resolve(ret);
    }

    /** Salva l'URL degli occhiali (senza slash finale); in modalità lab li segna anche come accoppiati. */
    @PluginMethod
    public void setGlassesUrl(PluginCall call) {
        // Exactly one trailing slash is removed. Example: a URL ending "/cam/" is saved ending
        // "/cam". In lab mode the glasses are also marked as paired, which lets startLifeGuard
        // run.
        String url = call.getString("glasses_url", call.getString("url", ""));
        if (url == null || url.isEmpty()) {
            call.reject("glasses_url_required");
            return;
        }
        android.content.SharedPreferences.Editor ed = SpiderGlassesTrust.prefs(getContext()).edit();
        ed.putString("glasses_url", url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        if (SpiderGlassesTrust.insecureLab(getContext())) {
            ed.putBoolean("paired", true);
        }
        ed.apply();
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("glasses_url", SpiderGlassesTrust.getGlassesUrl(getContext()));
        call.resolve(ret);
    }

    /** Vault: accoppia dal JSON di pairing. */
    @PluginMethod
    public void pairSkylexMediaVault(PluginCall call) {
        String json = call.getString("json", "");
        if (json == null || json.isEmpty()) {
            call.reject("json_required");
            return;
        }
        // Empty json rejects with json_required, and a pairing that
        // SkylexMediaVaultPrefs.applyPairingJson refuses rejects with vault_pairing_failed.
        boolean ok = SkylexMediaVaultPrefs.applyPairingJson(getContext(), json);
        if (!ok) {
            call.reject("vault_pairing_failed");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("enabled", SkylexMediaVaultPrefs.enabled(getContext()));
        ret.put("deviceId", SkylexMediaVaultPrefs.deviceId(getContext()));
        call.resolve(ret);
    }

    /** Avvia sync manuale. */
    @PluginMethod
    public void runSkylexMediaVaultSync(PluginCall call) {
        if (!SkylexMediaVaultPrefs.enabled(getContext())) {
            call.reject("vault_not_paired");
            return;
        }
        // The worker is only kicked, so started=true does not mean the sync has finished or
        // succeeded.
        SkylexMediaVaultWorker.kick(getContext());
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("started", true);
        call.resolve(ret);
    }

    /** Stato vault: accoppiamento, device id e presenza sul WiFi di casa. */
    @PluginMethod
    public void getSkylexMediaVaultStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("", true);
        ret.put("enabled", SkylexMediaVaultPrefs.enabled(getContext()));
        ret.put("deviceId", SkylexMediaVaultPrefs.deviceId(getContext()));
        // onHomeWifi is worked out by SkylexMediaVaultSync at the moment of the call.
        ret.put("onHomeWifi", SkylexMediaVaultSync.onHomeWifi(getContext()));
        call.resolve(ret);
    }

    // Checks the debuggable flag of the installed app. A null context or any failure counts as not
    // debug, so the debug-only methods reject.
    private boolean isDebugBuild() {
        try {
            Context ctx = getContext();
            if (ctx == null) return false;
            return (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    // Copies only the top level. Nested objects and arrays become JSON strings, JSONObject.NULL
    // values are dropped, and other values become strings. Example: {"a":1,"b":{"c":2},"d":null}
    // gives a=1 and b as the string of its object, with d omitted. A failure partway through
    // returns the keys copied so far.
    private JSObject jsFromJson(JSONObject src) {
        JSObject ret = new JSObject();
        if (src == null) return ret;
        try {
            Iterator<String> it = src.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object v = src.get(k);
                if (v instanceof Boolean) ret.put(k, (Boolean) v);
                else if (v instanceof Integer) ret.put(k, (Integer) v);
                else if (v instanceof Long) ret.put(k, (Long) v);
                else if (v instanceof Double) ret.put(k, (Double) v);
                else if (v instanceof JSONObject || v instanceof JSONArray) {
                    ret.put(k, v.toString());
                } else if (v == JSONObject.NULL) {
                    /* skip */
                } else {
                    ret.put(k, String.valueOf(v));
                }
            }
        } catch (Exception ignored) {}
        return ret;
    }
}
