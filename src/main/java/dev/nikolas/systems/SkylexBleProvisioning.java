/*
 * Runs one BLE GATT server that takes Wi-Fi credentials from a phone and asks Android to join that
 * network. avvia builds the single instance, apri registers a service with a write and a notify
 * characteristic, and pubblica starts connectable advertising. The server callback collects
 * written bytes in buf until a message ends. elabora then decodes it, applica extracts SSID and
 * password, and entra requests the network on a background thread. The outcome goes back to the
 * last device through notificaEsito and is kept in ultimoEsito for stato.
 */
package dev.nikolas.systems;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Server GATT BLE (Nordic UART Service) che riceve credenziali Wi-Fi
 *  nel formato "wifi=SSID;pwd=PASSWORD", in chiaro oppure in Base64 dopo
 *  un prefisso "hwk", e chiede al sistema di collegarsi a quella rete.
 *  Log con tag SkylexBle; ogni errore viene assorbito. */
public class SkylexBleProvisioning {
    private static final String TAG = "SkylexBle";
    /**
     * Set only when a GATT server really opened. While it is null, a later avvia tries again, for
     * example after Bluetooth is switched on.
     */
    private static volatile SkylexBleProvisioning istanza;
    /** Nordic UART Service: 6e400002 riceve le scritture, 6e400003 invia le notifiche. */
    public static final UUID SVC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHR_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHR_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor, through which a client enables
     * notifications on the notify characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context ctx;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic notifica;
    /**
     * Device that most recently connected or wrote. Notifications go only to it, and stato reports
     * connesso from whether it is set.
     */
    private BluetoothDevice ultimo;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback reteCb;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private volatile String ultimoEsito = "";

    /** Nome pubblicizzato: "HWIPC-" seguito dai primi 8 caratteri dell'ANDROID_ID. */
    public static String nome(Context c) {
        String id = "";
        try { id = android.provider.Settings.Secure.getString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); }
        catch (Throwable ignorata) { }
        // Ids that are missing or shorter than 6 characters fall back to a fixed placeholder.
        // Longer ids are cut to 8 characters, so a 7-character id is used whole.
        if (id == null || id.length() < 6) id = "00000000";
        return "HWIPC-" + id.substring(0, Math.min(8, id.length())).toUpperCase();
    }

    /**
     * Once a server is open, the synchronized istanza check turns repeated calls into no-ops. Any
     * exception leaves istanza null.
     */
    public static synchronized void avvia(Context c) {
        if (istanza != null) return;
        try {
            SkylexBleProvisioning s = new SkylexBleProvisioning();
            s.ctx = c.getApplicationContext();
            s.apri(s.ctx);
            if (s.server != null) istanza = s;
        } catch (Throwable t) {
            Log.w(TAG, "server BLE non avviato: " + t);
            istanza = null;
        }
    }

    /**
     * Double quotes in the outcome become single quotes so the hand-built JSON string literal
     * stays well formed.
     */
    public static String stato() {
        SkylexBleProvisioning s = istanza;
        if (s == null) return "{\"attivo\":false}";
        return "{\"attivo\":true,\"nome\":\"" + nome(s.ctx)
                + "\",\"ultimoEsito\":\"" + (s.ultimoEsito == null ? "" : s.ultimoEsito.replace("\"", "'"))
                + "\",\"connesso\":" + (s.ultimo != null) + "}";
    }

    private void apri(Context c) {
        BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
        if (ad == null) { Log.w(TAG, "nessun adattatore bluetooth"); return; }
        // Returning here leaves server null, which avvia treats as a failed start.
        if (!ad.isEnabled()) { Log.w(TAG, "bluetooth spento: server non aperto"); return; }
        BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Writes are declared to need an encrypted link with MITM protection, so the client must
        // pair with authentication before the stack accepts a write.
        BluetoothGattCharacteristic scrittura = new BluetoothGattCharacteristic(CHR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM);
        notifica = new BluetoothGattCharacteristic(CHR_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifica.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(scrittura);
        svc.addCharacteristic(notifica);
        server = bm.openGattServer(c, cb);
        if (server == null) { Log.w(TAG, "openGattServer ha restituito nullo"); return; }
        boolean aggiunto = server.addService(svc);
        Log.i(TAG, "servizio NUS aggiunto=" + aggiunto);
        // Advertising starts whatever addService returned, since that result is only logged;
        // advertising failures are caught inside pubblica.
        pubblica(c, ad);
    }

    private void pubblica(Context c, BluetoothAdapter ad) {
        try {
            android.bluetooth.le.BluetoothLeAdvertiser adv = ad.getBluetoothLeAdvertiser();
            if (adv == null) { Log.w(TAG, "questo telefono non sa fare advertising BLE"); return; }
            // The scan response includes the adapter name, so the whole device is renamed to make
            // it advertise the computed name.
            ad.setName(nome(c));
            android.bluetooth.le.AdvertiseSettings set = new android.bluetooth.le.AdvertiseSettings.Builder()
                    .setAdvertiseMode(android.bluetooth.le.AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(android.bluetooth.le.AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true).build();
            android.bluetooth.le.AdvertiseData dati = new android.bluetooth.le.AdvertiseData.Builder()
                    .addServiceUuid(new android.os.ParcelUuid(SVC)).build();
            // Il nome va nella risposta alla scansione: insieme all'UUID a 128 bit supererebbe i 31 byte.
            android.bluetooth.le.AdvertiseData risposta = new android.bluetooth.le.AdvertiseData.Builder()
                    .setIncludeDeviceName(true).build();
            adv.startAdvertising(set, dati, risposta, new android.bluetooth.le.AdvertiseCallback() {
                public void onStartSuccess(android.bluetooth.le.AdvertiseSettings s) {
                    Log.i(TAG, "in onda come " + nome(c) + " (NUS 6e400001)");
                }
                public void onStartFailure(int errore) { Log.w(TAG, "advertising fallito, codice " + errore); }
            });
        } catch (Throwable t) { Log.w(TAG, "advertising: " + t); }
    }

    private final BluetoothGattServerCallback cb = new BluetoothGattServerCallback() {
        public void onConnectionStateChange(BluetoothDevice d, int stato, int nuovo) {
            if (nuovo == BluetoothProfile.STATE_CONNECTED) {
                // A new connection discards any partial message left in buf by a previous peer.
                ultimo = d; buf.reset();
                Log.i(TAG, "telefono collegato al server BLE: " + (d == null ? "?" : d.getAddress()));
            } else if (nuovo == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the tracked device clears ultimo, so a disconnect from another peer keeps
                // notifications aimed at the current one.
                if (d != null && d.equals(ultimo)) ultimo = null;
                Log.i(TAG, "telefono scollegato dal server BLE");
            }
        }
        public void onDescriptorWriteRequest(BluetoothDevice d, int id, BluetoothGattDescriptor desc,
                                             boolean prepara, boolean serveRisposta, int offset, byte[] valore) {
            if (serveRisposta) {
                try { server.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, 0, null); } catch (Throwable ignorata) { }
            }
        }
        public void onCharacteristicWriteRequest(BluetoothDevice d, int id,
                                                 BluetoothGattCharacteristic ch, boolean prepara,
                                                 boolean serveRisposta, int offset, byte[] valore) {
            ultimo = d;
            if (serveRisposta) {
                // The response goes out before the payload check, so writes to other
                // characteristics or with null data still succeed at the GATT level.
                try { server.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, 0, null); } catch (Throwable ignorata) { }
            }
            if (ch == null || !CHR_WRITE.equals(ch.getUuid()) || valore == null) return;
            // Accumula i blocchi: un byte 0 chiude il messaggio, altrimenti
            // lo chiude un testo "hwk" che sembra già completo.
            for (byte b : valore) {
                // A zero byte can end a message in the middle of a chunk, and the bytes after it
                // start the next message in the same loop. A zero on an empty buffer does nothing,
                // because elabora returns early.
                if (b == 0) { elabora(); buf.reset(); }
                else buf.write(b);
            }
            // Example: "hwk" plus 12 Base64 characters is 15 bytes and passes both checks, so it
            // is processed with no terminator. Text without the hwk prefix always needs the zero
            // byte.
            if (buf.size() > 12 && sembraCompleto()) { elabora(); buf.reset(); }
        }
    };

    /** Messaggio considerato completo se inizia con "hwk", supera gli 8 caratteri
     *  e il suo Base64 (spazi esclusi) ha una lunghezza multipla di 4. */
    private boolean sembraCompleto() {
        String s = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.startsWith("hwk") && s.length() > 8 && s.substring(3).replaceAll("\\s", "").length() % 4 == 0;
    }

    private void elabora() {
        byte[] dati = buf.toByteArray();
        if (dati.length == 0) return;
        String grezzo = new String(dati, StandardCharsets.ISO_8859_1).trim();
        String esito;
        try {
            String chiaro = grezzo;
            // The text after the 3-character prefix is Base64-decoded and read as UTF-8. A
            // decoding error becomes "ERR decodifica" plus the exception's simple name.
            if (grezzo.length() > 4 && grezzo.startsWith("hwk")) {
                chiaro = new String(android.util.Base64.decode(grezzo.substring(3), android.util.Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            }
            esito = applica(chiaro);
        } catch (Throwable t) { esito = "ERR decodifica " + t.getClass().getSimpleName(); }
        ultimoEsito = esito;
        Log.i(TAG, "credenziali ricevute: " + esito);
        // The outcome goes to the BLE client first and then to
        // SkylexDoorbellBridgeService.appendiReferto, whose failures are ignored.
        notificaEsito(esito);
        try { SkylexDoorbellBridgeService.appendiReferto("ble-ricevuto: " + esito); } catch (Throwable ignorata) { }
    }

    private String applica(String chiaro) {
        String ssid = "", pwd = "";
        // Example: "wifi=Casa;pwd=abc12345" gives ssid Casa and pwd abc12345. Keys are
        // case-insensitive, and pieces without '=' or with an empty key are skipped. A repeated
        // key keeps its last value, and a value may contain '=' but not ';'.
        for (String pezzo : chiaro.split(";")) {
            int u = pezzo.indexOf('=');
            if (u <= 0) continue;
            String k = pezzo.substring(0, u).trim().toLowerCase(), v = pezzo.substring(u + 1).trim();
            if (k.equals("wifi")) ssid = v; else if (k.equals("pwd")) pwd = v;
        }
        if (ssid.isEmpty()) return "ERR ssid assente";
        entra(ssid, pwd);
        // OK is returned as soon as entra returns, before the join result is known; that result
        // only reaches the log and appendiReferto. Below Android 10 entra does nothing, yet OK is
        // still returned.
        return "OK " + ssid;
    }

    /** Chiede al sistema di collegarsi all'SSID dato (Android 10+), sostituendo
     *  la richiesta precedente; il thread attende l'esito al massimo 40 secondi. */
    private void entra(final String ssid, final String pwd) {
        if (Build.VERSION.SDK_INT < 29) { Log.w(TAG, "serve Android 10 o superiore"); return; }
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (cm == null) cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm == null) return;
                    android.net.wifi.WifiNetworkSpecifier.Builder b = new android.net.wifi.WifiNetworkSpecifier.Builder().setSsid(ssid);
                    // An empty password requests an open network; otherwise the value is used as a
                    // WPA2 passphrase.
                    if (pwd != null && pwd.length() > 0) b.setWpa2Passphrase(pwd);
                    NetworkRequest req = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(b.build()).build();
                    // The latch only limits how long this thread waits. When it ends, after 40
                    // seconds at most, the request and callback stay registered.
                    final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                    // Unregistering the earlier callback drops the previous network request, so
                    // only the latest credentials remain requested.
                    if (reteCb != null) { try { cm.unregisterNetworkCallback(reteCb); } catch (Throwable ignorata) { } }
                    reteCb = new ConnectivityManager.NetworkCallback() {
                        public void onAvailable(android.net.Network rete) {
                            Log.i(TAG, "cam entrata nell'hotspot «" + ssid + "»");
                            try { SkylexDoorbellBridgeService.appendiReferto("hotspot: entrata in " + ssid); } catch (Throwable ignorata) { }
                            latch.countDown();
                        }
                        public void onUnavailable() {
                            Log.w(TAG, "hotspot «" + ssid + "» NON disponibile");
                            try { SkylexDoorbellBridgeService.appendiReferto("hotspot: NON disponibile " + ssid); } catch (Throwable ignorata) { }
                            latch.countDown();
                        }
                    };
                    cm.requestNetwork(req, reteCb);
                    latch.await(40, java.util.concurrent.TimeUnit.SECONDS);
                } catch (Throwable t) { Log.w(TAG, "connessione hotspot: " + t); }
            }
        }).start();
    }

    private void notificaEsito(String testo) {
        if (ultimo == null || notifica == null || server == null) return;
        try {
            byte[] b = testo.getBytes(StandardCharsets.UTF_8);
            // API 33 added the overload that takes the value directly. Older versions store it on
            // the characteristic first.
            if (Build.VERSION.SDK_INT >= 33) server.notifyCharacteristicChanged(ultimo, notifica, false, b);
            else { notifica.setValue(b); server.notifyCharacteristicChanged(ultimo, notifica, false); }
        } catch (Throwable t) { Log.w(TAG, "notifica esito: " + t); }
    }
}
