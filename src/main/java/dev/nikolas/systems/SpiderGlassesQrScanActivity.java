/*
 * A bridge activity that asks an installed scanner app to read a QR code. It hands the text back
 * to its caller as qr_json, along with the gateway_url extra it was started with. If no scanner
 * app exists, or the scan is cancelled or empty, it finishes with RESULT_CANCELED.
 */
package dev.nikolas.systems;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/** Chiede la scansione del QR degli occhiali a un'app scanner e restituisce qr_json e gateway_url. */
public class SpiderGlassesQrScanActivity extends Activity {

    private static final int REQ_SCAN = 7301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the scan request is already in flight; launching again would open a
        // second scanner.
        if (savedInstanceState != null) return;
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(scan, REQ_SCAN);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the scan action.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_SCAN) return;
        String qr = data != null ? data.getStringExtra("SCAN_RESULT") : null;
        if (resultCode == RESULT_OK && qr != null && !qr.isEmpty()) {
            Intent out = new Intent();
            out.putExtra("qr_json", qr);
            // Copied unchanged from the starting intent and may be null.
            out.putExtra("gateway_url", getIntent().getStringExtra("gateway_url"));
            setResult(RESULT_OK, out);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
