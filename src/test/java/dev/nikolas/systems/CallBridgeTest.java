/*
 * Drives the call bridge against simulated glasses: setup advertises a device named SPIDER-CTL
 * that exposes a notifying state characteristic and a writable control characteristic, starts the
 * bridge, and completes the GATT connection. Tests then feed call-state text straight into the
 * app's GATT callback and check what the bridge writes, using the shadow's latest written bytes.
 * When no command has gone out, those bytes are the notification-enable value from the
 * subscription. The last two tests make the stack refuse writes as busy, to check that a refused
 * hangup is retried once the write in flight completes.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * EdithCallBridge with SpiderGlassesCallBle. The glasses "SPIDER-CTL" are played by Robolectric's scanner, device
 * and GATT shadows; their call_state notifications go to the app's GATT callback as the stack does (no shadow sends them).
 */
@RunWith(RobolectricTestRunner.class)
public class CallBridgeTest {

    /**
     * This is the service the glasses expose; ffe1 below is the call-state characteristic (notify)
     * and ffe2 is the control characteristic the commands are written to.
     */
    private static final UUID SVC = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic state, ctrl;

    @Before
    public void glassesAround() {
        AppHost.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice glasses = ad.getRemoteDevice("24:0A:C4:11:22:33");
        shadowOf(glasses).setName("SPIDER-CTL");
        BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        state = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor; the bridge writes
        // the notification-enable value to it.
        state.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(state);
        svc.addCharacteristic(ctrl = new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service becomes discoverable only once the app opens a GATT connection to this
        // device.
        shadowOf(glasses).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(svc));
        byte[] name = "SPIDER-CTL".getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[name.length + 2];
        // The advertisement is a single AD structure: a length byte counting the type byte plus
        // the name (10 + 1 = 11), the type byte, then the name bytes.
        adv[0] = (byte) (name.length + 1);
        adv[1] = 0x09;  // complete local name
        System.arraycopy(name, 0, adv, 2, name.length);
        // The scan result reports an RSSI of -50 and a timestamp of 0.
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(new ScanResult(glasses, ScanRecord.parseFromBytes(adv), -50, 0));

        EdithCallBridge.start(AppHost.app());
        // Starting only scans and connects, so the bridge is not connected until the connection
        // below is reported.
        assertFalse(EdithCallBridge.isConnected());
        // This is the GATT client the bridge opened on the glasses; every later callback and write
        // goes through it.
        gatt = shadowOf(glasses).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(glasses.getAddress());
        AppHost.idle();
    }

    @After
    public void stop() {
        EdithCallBridge.stop();
    }

    /**
     * No shadow delivers notifications, so the test calls the app's own callback with the state
     * text as UTF-8 bytes.
     */
    private void glassesSay(String s) {
        ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback().onCharacteristicChanged(gatt, state, s.getBytes(StandardCharsets.UTF_8));
        AppHost.idle();
    }

    /** The stack's part: the next characteristic write is refused while busy (a write in flight), or accepted. */
    private BluetoothGattCallback stackBusy(boolean busy) {
        // Sets the result the shadow gives the next writeCharacteristic and returns the app's
        // callback, so a test can report a write completing.
        shadowOf(gatt).setWriteCharacteristicResult(busy ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY : BluetoothStatusCodes.SUCCESS);
        return ((ShadowBluetoothGatt) shadowOf(gatt)).getGattCallback();
    }

    private String written() {
        byte[] b = shadowOf(gatt).getLatestWrittenBytes();
        // Returns null while nothing has been written.
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void ringingGlassesAreAnsweredAndHungUpByVoice() throws Exception {
        assertTrue(EdithCallBridge.isConnected());
        // Connecting must have subscribed to call-state notifications.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, state.getDescriptors().get(0).getValue());
        glassesSay("ringing");
        assertTrue(EdithCallBridge.isAnswerPending());
        // The answer cooldown is measured on the wall clock, not Robolectric's clock, so only a
        // real sleep of 4 s gets past it.
        Thread.sleep(4_000);  // the cooldown runs on the wall clock
        assertTrue(EdithCallBridge.onVoiceAnswerCommand());
        assertEquals("answer", written());
        // Upper case and a trailing newline are still read as ringing.
        glassesSay("Ringing\n");
        assertTrue(EdithCallBridge.onVoiceHangupCommand());
        assertEquals("hangup", written());
    }

    @Test
    public void voiceCommandsWaitForARingAndAnswerWaitsOutTheCooldown() {
        assertFalse(EdithCallBridge.onVoiceAnswerCommand());
        assertFalse(EdithCallBridge.onVoiceHangupCommand());
        String subscribed = new String(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, StandardCharsets.UTF_8);
        // Nothing beyond the subscription has been written, so both refusals sent no command.
        assertEquals(subscribed, written());

        for (String end : new String[] { "active", "ended" }) {
            glassesSay("ringing");
            // After active or ended, no ring is pending any more, so hangup is refused.
            glassesSay(end);
            assertFalse(end, EdithCallBridge.onVoiceHangupCommand());
        }
        glassesSay("ringing");
        // Answering right after a ring falls inside the cooldown, so it is refused while the
        // answer stays pending and nothing is written.
        assertFalse(EdithCallBridge.onVoiceAnswerCommand());
        assertTrue(EdithCallBridge.isAnswerPending());
        assertEquals(subscribed, written());
        EdithCallBridge.stop();
        assertFalse(EdithCallBridge.isConnected());
        // After stop, the bridge is disconnected and refuses commands.
        assertFalse(EdithCallBridge.onVoiceHangupCommand());
    }

    @Test
    public void aNormalDisconnectClosesTheGattClient() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        AppHost.idle();
        assertFalse(EdithCallBridge.isConnected());
        // A normal disconnect must also close the GATT client.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aHangupRefusedWhileAWriteIsInFlightGoesWhenThatWriteCompletes() {
        glassesSay("ringing");
        stackBusy(true);
        // The stack refuses the write as busy, so the call returns false, but the hangup is kept
        // and sent when the write in flight completes.
        assertFalse(EdithCallBridge.onVoiceHangupCommand());
        stackBusy(false).onCharacteristicWrite(gatt, ctrl, BluetoothGatt.GATT_SUCCESS);
        assertEquals("hangup", written());
    }

    @Test
    public void aQueuedHangupTheStillBusyStackRefusesStaysFirstUntilTheSubscriptionWriteCompletes() {
        glassesSay("ringing");
        stackBusy(true);
        assertFalse(EdithCallBridge.onVoiceHangupCommand());
        // The completion triggers a retry that the stack refuses again; the hangup must stay first
        // in line.
        stackBusy(true).onCharacteristicWrite(gatt, ctrl, BluetoothGatt.GATT_SUCCESS);   // a CCCD write is in flight now
        // Only the descriptor write's completion finally lets the queued hangup go out.
        stackBusy(false).onDescriptorWrite(gatt, state.getDescriptors().get(0), BluetoothGatt.GATT_SUCCESS);
        assertEquals("hangup", written());
    }
}
