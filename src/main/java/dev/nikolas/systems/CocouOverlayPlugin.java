/*
 * Exposes to the web layer the controls of the floating overlay run by CocouOverlayService. It
 * covers the overlay permission, starting and stopping the service with ACTION_SHOW and
 * ACTION_HIDE intents, and passing state, session cookie and listen requests through the service's
 * static methods. Some failures reject the call; listen and requestMic instead resolve with false
 * and a "motivo" reason. The microphone request is asynchronous: requestMic parks the call in the
 * static micCall, and handleRequestPermissionsResult answers and clears it when the system replies
 * with REQ_MIC.
 */
package dev.nikolas.systems;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor — ponte tra l'app Cocou e il widget overlay di sistema.
 *
 *   - canDrawOverlays  : verifica se l'utente ha dato "Appari sopra altre app"
 *   - requestOverlay   : apre la pagina di sistema per concederlo
 *   - show / hide / isShown : avvia / ferma CocouOverlayService (il botton
 *                       fluttuante).
 */
@CapacitorPlugin(name = "CocouOverlay")
public class CocouOverlayPlugin extends Plugin {

    @PluginMethod
    public void canDrawOverlays(PluginCall call) {
        // "granted" is the system overlay permission and "shown" is the service's own visibility
        // flag, so the two can differ; "sdk" lets the JS side branch on API level.
        JSObject ret = new JSObject();
        ret.put("granted", Settings.canDrawOverlays(getContext()));
        ret.put("shown", CocouOverlayService.isVisible());
        ret.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestOverlay(PluginCall call) {
        try {
            // The package: URI opens this app's own overlay setting instead of the generic list,
            // and the new-task flag is required because the activity is started from a context
            // rather than an activity.
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Impossibile aprire le impostazioni overlay: " + e.getMessage());
        }
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Checked before any intent is sent, so the service is not started without the permission,
        // and JS receives the fixed code OVERLAY_PERMISSION_MISSING.
        if (!Settings.canDrawOverlays(getContext())) {
            call.reject("OVERLAY_PERMISSION_MISSING");
            return;
        }
        try {
            // Sessione Cocou opzionale: senza cookie l'overlay parte
            // comunque.
            String cookie = call.getString("cookie", "");
            if (cookie != null && !cookie.isEmpty()) {
                CocouOverlayService.applyCookie(cookie);
            }
            Intent i = new Intent(getContext(), CocouOverlayService.class);
            i.setAction(CocouOverlayService.ACTION_SHOW);
            // From API 26 a service started this way must be started as a foreground service, so
            // the newer call is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
            JSObject ret = new JSObject();
            // The value true only means the start was requested; isShown reads the service's
            // actual flag.
            ret.put("shown", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Avvio overlay fallito: " + e.getMessage());
        }
    }

    @PluginMethod
    public void hide(PluginCall call) {
        try {
            Intent i = new Intent(getContext(), CocouOverlayService.class);
            i.setAction(CocouOverlayService.ACTION_HIDE);
            // Se startService fallisce, il servizio viene fermato
            // direttamente.
            try {
                // On API 26 and later startService can throw IllegalStateException while the app
                // is in the background, which is why the fallback exists.
                getContext().startService(i);
            } catch (Exception e) {
                getContext().stopService(new Intent(getContext(), CocouOverlayService.class));
            }
            JSObject ret = new JSObject();
            ret.put("shown", false);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Chiusura overlay fallita: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isShown(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("shown", CocouOverlayService.isVisible());
        call.resolve(ret);
    }

    /**
     * Propaga lo stato Cocou al widget.
     * Payload: { status, phase, model, id, prompt, created }.
     */
    @PluginMethod
    public void pushState(PluginCall call) {
        // Missing fields get defaults, status "idle" and the rest empty, and "at" is stamped here
        // in milliseconds before the object is sent to the service as a JSON string.
        JSObject st = new JSObject();
        st.put("status", call.getString("status", "idle"));
        st.put("phase", call.getString("phase", ""));
        st.put("model", call.getString("model", ""));
        st.put("id", call.getString("id", ""));
        st.put("prompt", call.getString("prompt", ""));
        st.put("created", call.getString("created", ""));
        st.put("at", System.currentTimeMillis());
        CocouOverlayService.pushState(st.toString());
        JSObject ret = new JSObject();
        // "delivered" only says whether the service was running when the state was pushed.
        ret.put("delivered", CocouOverlayService.running());
        call.resolve(ret);
    }

    /**
     * Aggiorna la sessione Cocou del widget (cookie).
     */
    @PluginMethod
    public void syncSession(PluginCall call) {
        String cookie = call.getString("cookie", "");
        // Unlike show, an empty cookie is passed on as well: a call with no cookie sends "" to
        // applyCookie and resolves synced false.
        CocouOverlayService.applyCookie(cookie);
        JSObject ret = new JSObject();
        ret.put("synced", cookie != null && !cookie.isEmpty());
        call.resolve(ret);
    }

    /**
     * Consuma l'eventuale URL chat richiesto dal widget: null se nessuno.
     */
    @PluginMethod
    public void takePendingUrl(PluginCall call) {
        JSObject ret = new JSObject();
        String url = CocouOverlayService.takePendingUrl();
        // With no pending URL the key is left out, so JS sees an empty object.
        if (url != null) ret.put("url", url);
        call.resolve(ret);
    }

    /**
     * Avvia l'ascolto del widget dall'app; fallisce se il widget è spento.
     */
    @PluginMethod
    public void listen(PluginCall call) {
        JSObject ret = new JSObject();
        // Resolved rather than rejected, so callers must check "ok".
        if (!CocouOverlayService.running()) {
            ret.put("ok", false);
            ret.put("motivo", "widget spento");
            call.resolve(ret);
            return;
        }
        CocouOverlayService.listenFromApp();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Chiede dall'app il permesso del microfono.
     */
    @PluginMethod
    public void requestMic(PluginCall call) {
        // Already granted: resolves at once without a dialog and without touching micCall.
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            JSObject ret0 = new JSObject();
            ret0.put("granted", true);
            call.resolve(ret0);
            return;
        }
        // Stored before the request so the result callback can find it; only one pending call is
        // held at a time.
        micCall = call;
        try {
            // Serve l'activity come host della richiesta.
            AppCompatActivity host = getActivity();
            if (host == null) throw new IllegalStateException("nessuna activity");
            ActivityCompat.requestPermissions(host,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQ_MIC);
        } catch (Exception e) {
            // Cleared because this call is answered here, so a later result must not resolve it
            // again.
            micCall = null;
            JSObject ret0 = new JSObject();
            ret0.put("granted", false);
            ret0.put("motivo", "richiesta non avviata: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage()));
            call.resolve(ret0);
        }
    }

    /**
     * Request code that ties the permission result back to requestMic.
     */
    static final int REQ_MIC = 4919;
    /**
     * Static, so it is shared by every plugin instance; it is null when no microphone request is
     * pending.
     */
    private static PluginCall micCall;

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass only.
        if (requestCode != REQ_MIC) return;
        PluginCall call = micCall;
        // Cleared before resolving so each stored call is answered once.
        micCall = null;
        if (call == null) return;
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean ok = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        JSObject ret = new JSObject();
        ret.put("granted", ok);
        if (!ok) ret.put("motivo", "permesso negato");
        call.resolve(ret);
    }
}
