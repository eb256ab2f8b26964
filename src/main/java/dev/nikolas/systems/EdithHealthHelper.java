/*
 * Reads one step-counter value and one heart-rate value from the phone's sensors and returns them
 * with presence and permission flags in a JSObject. read registers one listener for the sensors
 * that are both present and permitted, on its own HandlerThread, and blocks the caller until each
 * has delivered a first usable value or ATTESA_MS passes. The listener and the caller share the
 * valori array under its lock, where -1 marks a slot not yet filled. Only values that arrived are
 * added, and their keys are listed in "received".
 */
package dev.nikolas.systems;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Passi (contapassi, dall'ultimo avvio) e battito dai sensori del telefono, attesa massima ~2 s. */
public final class EdithHealthHelper {
    private static final long ATTESA_MS = 2000;

    private EdithHealthHelper() {}

    public static JSObject read(Context ctx) {
        JSObject ret = new JSObject();
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Without a SensorManager both sensors stay null, so the result reports no sensors and
        // reads nothing.
        Sensor passi = sm != null ? sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
        Sensor battito = sm != null ? sm.getDefaultSensor(Sensor.TYPE_HEART_RATE) : null;
        // ACTIVITY_RECOGNITION e' un permesso runtime solo dal 29.
        boolean permPassi = Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        boolean permBattito = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED;
        ret.put("stepSensor", passi != null);
        ret.put("heartRateSensor", battito != null);
        ret.put("stepPermission", permPassi);
        ret.put("heartRatePermission", permBattito);

        // A sensor without permission is dropped here, so its presence flag can be true while no
        // value is read.
        final Sensor usaPassi = permPassi ? passi : null;
        final Sensor usaBattito = permBattito ? battito : null;
        final float[] valori = {-1f, -1f};
        JSArray arrivati = new JSArray();
        if (usaPassi != null || usaBattito != null) {
            // The count equals the number of sensors in use, 1 or 2, and each slot counts down at
            // most once because it is only filled while still negative.
            final CountDownLatch latch = new CountDownLatch((usaPassi != null ? 1 : 0) + (usaBattito != null ? 1 : 0));
            SensorEventListener l = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent e) {
                    synchronized (valori) {
                        // Only the first step event counts; later events find the slot already
                        // filled.
                        if (e.sensor.getType() == Sensor.TYPE_STEP_COUNTER && valori[0] < 0) {
                            valori[0] = e.values[0];
                            latch.countDown();
                        } else if (e.sensor.getType() == Sensor.TYPE_HEART_RATE && valori[1] < 0 && e.values[0] > 0) {
                            // 0 = nessun contatto: si aspetta una lettura vera.
                            valori[1] = e.values[0];
                            latch.countDown();
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor s, int a) {}
            };
            // Callbacks run on this dedicated looper because the calling thread is about to block
            // in await and could not deliver them itself.
            HandlerThread ht = new HandlerThread("edith-health");
            ht.start();
            Handler h = new Handler(ht.getLooper());
            try {
                if (usaPassi != null) sm.registerListener(l, usaPassi, SensorManager.SENSOR_DELAY_NORMAL, h);
                if (usaBattito != null) sm.registerListener(l, usaBattito, SensorManager.SENSOR_DELAY_NORMAL, h);
                // A timeout simply returns, leaving the missing slot at -1; an interrupt is
                // swallowed the same way.
                latch.await(ATTESA_MS, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            } finally {
                // Unregistering the listener once removes it from both sensors.
                try { sm.unregisterListener(l); } catch (Exception ignored) {}
                ht.quitSafely();
            }
            synchronized (valori) {
                if (valori[0] >= 0) {
                    // The step counter reports a float; the cast drops any fraction.
                    ret.put("steps", (long) valori[0]);
                    arrivati.put("steps");
                }
                if (valori[1] > 0) {
                    // Math.round on a float gives an int, e.g. 72.6 becomes 73.
                    ret.put("heartRate", Math.round(valori[1]));
                    arrivati.put("heartRate");
                }
            }
        }
        // "received" is an empty array when no usable sensor exists or none answered in time.
        ret.put("received", arrivati);
        return ret;
    }
}
