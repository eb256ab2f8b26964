package dev.nikolas.systems;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/** Esegue una sync del vault su un thread; un solo giro alla volta. */
public final class SkylexMediaVaultWorker {
    private static final String TAG = "SkylexMediaVault";
    private static final AtomicBoolean inCorso = new AtomicBoolean(false);

    private SkylexMediaVaultWorker() {}

    /** Avvia una sync in background; se una è già in corso non fa nulla. */
    public static void kick(Context ctx) {
        if (!inCorso.compareAndSet(false, true)) return;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                Log.i(TAG, "sync: " + SkylexMediaVaultSync.syncOnce(app));
            } catch (Throwable t) {
                Log.w(TAG, "sync: " + t.getClass().getSimpleName());
            } finally {
                inCorso.set(false);
            }
        }, "skylex-vault-sync").start();
    }
}
