package dev.nikolas.systems;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Riceve l'esito dell'installazione di un aggiornamento APK e lo registra nel log; se l'installer
 * chiede conferma, apre la sua schermata.
 */
public class EdithAutoUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "EdithUpdateRx";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra is treated as STATUS_FAILURE and falls to the default branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // The outcome is only logged; nothing restarts the app here.
                Log.i(TAG, "Installazione APK completata — riavvio app consigliato");
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                Log.w(TAG, "Installazione bloccata (permessi): " + message);
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                Log.w(TAG, "Installazione abortita: " + message);
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // L'installer chiede conferma all'utente: apre la sua schermata, poi registra lo stato.
                Intent conferma = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (conferma != null) context.startActivity(conferma.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            default:
                // Other statuses, including pending user action, are logged with their raw code
                // and message.
                Log.w(TAG, "Installazione status=" + status + " msg=" + message);
                break;
        }
    }
}
