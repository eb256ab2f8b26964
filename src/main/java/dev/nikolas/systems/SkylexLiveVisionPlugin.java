/*
 * Connects the web page to SkylexLiveVisionService. start asks the user for screen-capture consent
 * through an activity result, and onCaptureResult forwards the granted result code and data, plus
 * url, fps, maxW, quality, overlay and an optional session, as extras on an ACTION_START intent;
 * stop sends ACTION_STOP and isRunning reads the service's static flag. A receiver registered in
 * load and removed in handleOnDestroy turns each ACTION_RESULT broadcast's JSON payload into a
 * "result" event for the page.
 */
package dev.nikolas.systems;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor per SkylexLiveVisionService: chiede la cattura schermo (MediaProjection),
 * avvia/ferma il servizio e inoltra i suoi risultati (ACTION_RESULT) alla pagina come evento "result".
 */
@CapacitorPlugin(name = "SkylexLiveVision")
public class SkylexLiveVisionPlugin extends Plugin {

    /**
     * Kept so handleOnDestroy can unregister the same receiver instance that load registered.
     */
    private BroadcastReceiver risultati;

    @Override
    public void load() {
        super.load();
        risultati = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String json = intent.getStringExtra(SkylexLiveVisionService.EXTRA_RESULT);
                // Broadcasts without the result extra are ignored.
                if (json == null) return;
                try {
                    // A payload that is not valid JSON is dropped without an event.
                    notifyListeners("result", new JSObject(json));
                } catch (Exception ignored) {}
            }
        };
        // Il servizio invia con setPackage(getPackageName()): basta un receiver non esportato.
        ContextCompat.registerReceiver(getContext(), risultati,
                new IntentFilter(SkylexLiveVisionService.ACTION_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            if (risultati != null) getContext().unregisterReceiver(risultati);
        } catch (Exception ignored) {}
        risultati = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(PluginCall call) {
        MediaProjectionManager mpm =
                (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            call.reject("MediaProjection non disponibile");
            return;
        }
        // The string must match the name of the @ActivityCallback method, which receives the same
        // call when the consent screen closes.
        startActivityForResult(call, mpm.createScreenCaptureIntent(), "onCaptureResult");
    }

    @ActivityCallback
    private void onCaptureResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nobody to answer, so the service is not started.
        if (call == null) return;
        // Cancelling the consent dialog returns a code other than RESULT_OK and no data.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Cattura schermo rifiutata");
            return;
        }
        try {
            Intent i = new Intent(getContext(), SkylexLiveVisionService.class);
            i.setAction(SkylexLiveVisionService.ACTION_START);
            i.putExtra(SkylexLiveVisionService.EXTRA_RESULT_CODE, result.getResultCode());
            i.putExtra(SkylexLiveVisionService.EXTRA_RESULT_DATA, result.getData());
            // Options the page leaves out fall back to the service's DEFAULT_ constants, and
            // overlay defaults to true.
            i.putExtra(SkylexLiveVisionService.EXTRA_URL,
                    call.getString("url", SkylexLiveVisionService.DEFAULT_URL));
            i.putExtra(SkylexLiveVisionService.EXTRA_FPS,
                    call.getInt("fps", SkylexLiveVisionService.DEFAULT_FPS));
            i.putExtra(SkylexLiveVisionService.EXTRA_MAXW,
                    call.getInt("maxW", SkylexLiveVisionService.DEFAULT_MAXW));
            i.putExtra(SkylexLiveVisionService.EXTRA_QUALITY,
                    call.getInt("quality", SkylexLiveVisionService.DEFAULT_QUALITY));
            i.putExtra(SkylexLiveVisionService.EXTRA_OVERLAY, call.getBoolean("overlay", true));
            // An empty or missing session adds no extra at all.
            String session = call.getString("session");
            if (session != null && !session.isEmpty()) {
                i.putExtra(SkylexLiveVisionService.EXTRA_SESSION, session);
            }
            // From Android 8 (O) a service started this way must call startForeground shortly
            // after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
            JSObject ret = new JSObject();
            ret.put("running", true);
            // Resolves as soon as the start intent is sent, not when the service confirms it is
            // running.
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Avvio Live Vision fallito: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent i = new Intent(getContext(), SkylexLiveVisionService.class);
        i.setAction(SkylexLiveVisionService.ACTION_STOP);
        try {
            // Stopping through an action lets the service shut itself down; if startService
            // throws, for example when a background start is not allowed, stopService is used
            // instead.
            getContext().startService(i);
        } catch (Exception e) {
            getContext().stopService(new Intent(getContext(), SkylexLiveVisionService.class));
        }
        JSObject ret = new JSObject();
        ret.put("running", false);
        // Always resolves with running false, whichever path stopped the service.
        call.resolve(ret);
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", SkylexLiveVisionService.isRunning());
        call.resolve(ret);
    }
}
