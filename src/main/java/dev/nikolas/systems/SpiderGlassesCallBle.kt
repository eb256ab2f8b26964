/*
 * Mirrors a phone call's state between the app and a BLE peripheral advertising as SPIDER-CTL.
 * start() checks the adapter and runs a name-filtered scan; a match opens a GATT connection, and
 * service discovery looks up the state and control characteristics and enables notifications on
 * the state one. Each notification updates callState and is dispatched to the ringing, active or
 * ended callback through a main-looper handler. answerCall and hangupCall write text commands to
 * the control characteristic, and writes the stack refuses wait in pendingWrites until a write or
 * descriptor completion flushes them. Any disconnect clears the handles, resets the state to idle
 * and schedules a rescan while running is set.
 */
package dev.nikolas.systems

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic

/**
 * SpiderGlassesCallBle — BLE GATT bridge to the ESP32 glasses for call-state mirroring.
 *
 *   Service UUID  : 0000ffe0-0000-1000-8000-00805f9b34fb
 *   call_state    : 0000ffe1-...  NOTIFY   values: ringing/active/ended
 *   call_ctrl     : 0000ffe2-...  WRITE    values: answer/hangup
 *
 * Connects to the device advertising as "SPIDER-CTL". Scans on start() and
 * reconnects automatically on disconnect.
 */
object SpiderGlassesCallBle {

  /**
   * Used twice: as the scan filter and again as a check on each scan result.
   */
  private const val BLE_DEVICE_NAME = "SPIDER-CTL"

  private val SVC_UUID   = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
  private val STATE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
  private val CTRL_UUID  = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
  /**
   * Kept as a string and parsed at each use, unlike the three UUIDs above.
   */
  private val CCCD_UUID  = "00002902-0000-1000-8000-00805f9b34fb"

  private const val TAG               = "SpiderGlassesCallBle"
  /**
   * A scan that finds nothing is stopped after 12 s and restarted 3 s later, so an absent device
   * is searched for in 15 s cycles.
   */
  private const val SCAN_TIMEOUT_MS   = 12_000L
  private const val RECONNECT_DELAY_MS = 3_000L

  /**
   * Gates every scheduled rescan. stop() clears it, so callbacks that arrive afterwards schedule
   * nothing new.
   */
  private val running     = AtomicBoolean(false)
  private val bleConnected = AtomicBoolean(false)
  /**
   * Holds the last notified string. It is reset to "idle" on stop and on every disconnect, and any
   * text the device sends is stored, not only the three handled values.
   */
  private val callState   = AtomicReference("idle")
  /**
   * Runs the scan timeout, the delayed rescans and retries, and every public callback on the main
   * thread.
   */
  private val handler     = Handler(Looper.getMainLooper())

  private var appCtx   : Context? = null
  private var btAdapter: BluetoothAdapter? = null
  /**
   * Written from GATT callback threads and read by callers of writeCtrl, hence volatile.
   */
  @Volatile private var btGatt   : BluetoothGatt? = null
  @Volatile private var stateChar: BluetoothGattCharacteristic? = null
  @Volatile private var ctrlChar : BluetoothGattCharacteristic? = null
  /** The command of the write the stack accepted last, requeued if that write fails. */
  @Volatile private var inFlight : ByteArray? = null

  /**
   * FIFO of command bytes. addFirst puts a refused command back at the head, while failures and
   * exceptions append at the tail.
   */
  private val pendingWrites = ConcurrentLinkedDeque<ByteArray>()
  /**
   * Allows only one scan at a time. The scan timeout also checks it to tell whether a scan is
   * still running.
   */
  private var scanning = AtomicBoolean(false)

  // ── Callbacks — fire on main thread ───────────────────────────────────────

  @Volatile var onCallRinging: (() -> Unit)? = null
  @Volatile var onCallActive : (() -> Unit)? = null
  @Volatile var onCallEnded  : (() -> Unit)? = null
  @Volatile var onBleConnected: (() -> Unit)? = null
  @Volatile var onBleDisconnected: (() -> Unit)? = null

  // ── Public API ────────────────────────────────────────────────────────────

  @JvmStatic
  fun start(ctx: Context): Boolean {
    // Returns true without rescanning when already running.
    if (running.getAndSet(true)) return true
    appCtx = ctx.applicationContext
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    btAdapter = manager?.adapter
    // Covers a missing manager, a null adapter and a disabled adapter. Running is cleared so a
    // later start() can try again.
    if (btAdapter?.isEnabled != true) {
      Log.w(TAG, "BT adapter not available")
      running.set(false)
      return false
    }
    Log.i(TAG, "starting BLE scan for $BLE_DEVICE_NAME")
    startScan()
    return true
  }

  @JvmStatic
  fun stop() {
    running.set(false)
    // Drops pending timeouts, rescans, retries and queued callback posts before tearing the
    // connection down.
    handler.removeCallbacksAndMessages(null)
    disconnect()
    stopScan()
    appCtx = null
    callState.set("idle")
    Log.i(TAG, "stopped")
  }

  @JvmStatic fun isConnected() : Boolean = bleConnected.get()
  @JvmStatic fun callStateStr(): String  = callState.get()

  /**
   * True only when the stack accepted the write at once. False means no connection, or the command
   * was queued.
   */
  @JvmStatic
  fun answerCall(): Boolean = writeCtrl("answer")

  @JvmStatic
  fun hangupCall(): Boolean = writeCtrl("hangup")

  // ── BLE scan ──────────────────────────────────────────────────────────────

  @Suppress("MissingPermission")
  private fun startScan() {
    if (!running.get() || scanning.get()) return
    val adapter = btAdapter ?: return
    try {
      // Set before the scanner call so a second startScan in the meantime returns early.
      scanning.set(true)
      val settings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
      val filters = listOf(
        ScanFilter.Builder().setDeviceName(BLE_DEVICE_NAME).build()
      )
      adapter.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
      // Does nothing if a scan result already stopped the scan. Otherwise it stops the scan and,
      // with no connection, retries after a further delay.
      handler.postDelayed({
        if (scanning.get()) {
          Log.w(TAG, "scan timeout")
          stopScan()
          if (running.get() && !bleConnected.get())
            handler.postDelayed({ startScan() }, RECONNECT_DELAY_MS)
        }
      }, SCAN_TIMEOUT_MS)
    } catch (e: SecurityException) {
      // The flag is cleared, but no retry is scheduled from here.
      Log.w(TAG, "scan permission ${e.message}")
      scanning.set(false)
    }
  }

  @Suppress("MissingPermission")
  private fun stopScan() {
    // getAndSet lets only the caller that sees the flag set reach the scanner's stopScan.
    if (!scanning.getAndSet(false)) return
    try { btAdapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
  }

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      if (result.device.name != BLE_DEVICE_NAME) return
      Log.i(TAG, "found $BLE_DEVICE_NAME — ${result.device.address} rssi=${result.rssi}")
      // Stops the scan before connecting. The stopScan inside connect then returns at once.
      stopScan()
      connect(result.device)
    }
    override fun onScanFailed(errorCode: Int) {
      Log.w(TAG, "BLE scan failed error=$errorCode")
      if (running.get()) handler.postDelayed({ startScan() }, RECONNECT_DELAY_MS)
    }
  }

  // ── GATT connection ───────────────────────────────────────────────────────

  @Suppress("MissingPermission")
  private fun connect(device: BluetoothDevice) {
    stopScan()
    Log.i(TAG, "connecting GATT ${device.address}")
    try {
      // Any previous handle is closed before it is replaced.
      btGatt?.close()
      // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE forces LE.
      btGatt = device.connectGatt(appCtx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    } catch (e: Exception) {
      Log.w(TAG, "connectGatt ${e.message}")
      if (running.get()) handler.postDelayed({ startScan() }, RECONNECT_DELAY_MS)
    }
  }

  @Suppress("MissingPermission")
  private fun disconnect() {
    try {
      btGatt?.disconnect()
      // Leaves a 150 ms gap between disconnect and close on the calling thread.
      Thread.sleep(150)
      btGatt?.close()
    } catch (_: Exception) {}
    btGatt    = null
    stateChar = null
    ctrlChar  = null
  }

  // ── GATT callbacks ────────────────────────────────────────────────────────

  private val gattCallback = object : BluetoothGattCallback() {

    @Suppress("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      // Every state other than connected, including disconnecting, takes the teardown branch.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        Log.i(TAG, "GATT connected — discovering services")
        // isConnected turns true here, before discovery. Until ctrlChar is found, writeCtrl still
        // returns false.
        bleConnected.set(true)
        handler.post { onBleConnected?.invoke() }
        try { gatt.discoverServices() } catch (_: Exception) {}
      } else {
        Log.i(TAG, "GATT disconnected status=$status")
        bleConnected.set(false)
        callState.set("idle")
        handler.post { onBleDisconnected?.invoke() }
        // With the handles cleared, writeCtrl returns false and flushPending returns, leaving the
        // queue intact for the next connection.
        btGatt    = null
        stateChar = null
        ctrlChar  = null
        // The handle is closed on every disconnect, so each reconnect starts from a free client slot.
        try { gatt.close() } catch (_: Exception) {}
        if (running.get()) handler.postDelayed({ startScan() }, RECONNECT_DELAY_MS)
      }
    }

    @Suppress("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      // Each failed check below disconnects, and the resulting state change tears down and
      // schedules a rescan.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.w(TAG, "service discovery failed status=$status")
        try { gatt.disconnect() } catch (_: Exception) {}
        return
      }
      val svc = gatt.getService(SVC_UUID)
      if (svc == null) {
        Log.w(TAG, "GATT service 0xFFE0 not found")
        try { gatt.disconnect() } catch (_: Exception) {}
        return
      }
      stateChar = svc.getCharacteristic(STATE_UUID)
      ctrlChar  = svc.getCharacteristic(CTRL_UUID)

      if (stateChar == null || ctrlChar == null) {
        Log.w(TAG, "missing characteristics state=${stateChar != null} ctrl=${ctrlChar != null}")
        try { gatt.disconnect() } catch (_: Exception) {}
        return
      }

      // Enable CCCD to receive call_state notifications
      val cccd = stateChar!!.getDescriptor(UUID.fromString(CCCD_UUID))
      // If the descriptor is absent, notifications are not enabled, yet the setup below still
      // runs.
      if (cccd != null) {
        gatt.setCharacteristicNotification(stateChar, true)
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        try { gatt.writeDescriptor(cccd) } catch (_: Exception) {}
      }

      // Sends commands that were queued after a failed or rejected write. Commands made while no
      // characteristic was known were never queued. Refused while the CCCD write is in flight, they
      // go once it completes.
      flushPending()
      Log.i(TAG, "GATT ready — subscribed to call_state")
    }

    @Suppress("MissingPermission")
    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray
    ) {
      // Bytes are decoded with the platform default charset; for example, "Ringing\n" becomes
      // "ringing".
      val state = String(value).trim().lowercase()
      Log.i(TAG, "call_state notify → '$state'")
      callState.set(state)
      // Unrecognised states are stored in callState but fire no callback.
      handler.post {
        when (state) {
          "ringing" -> onCallRinging?.invoke()
          "active"  -> onCallActive?.invoke()
          "ended"   -> onCallEnded?.invoke()
        }
      }
    }

    override fun onCharacteristicWrite(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.w(TAG, "write failed status=$status — requeue")
        // Requeues the command of the failed write and retries the flush after 500 ms.
        pendingWrites.add(inFlight ?: characteristic.value)
        handler.postDelayed({ flushPending() }, 500)
      } else flushPending()  // the stack is free again: the next queued command goes
    }

    @Suppress("MissingPermission")
    override fun onDescriptorWrite(
      gatt: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int
    ) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        Log.i(TAG, "CCCD notify enabled")
        flushPending()
      } else {
        Log.w(TAG, "CCCD write failed — retry")
        // Retries 500 ms later with the current stateChar. It repeats after each failure with no
        // limit, and does nothing once a disconnect has cleared stateChar.
        handler.postDelayed({
          try {
            val c = stateChar?.getDescriptor(UUID.fromString(CCCD_UUID))
            if (c != null) {
              gatt.setCharacteristicNotification(stateChar, true)
              c.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
              gatt.writeDescriptor(c)
            }
          } catch (_: Exception) {}
        }, 500)
      }
    }
  }

  // ── BLE write ─────────────────────────────────────────────────────────────

  @Suppress("MissingPermission")
  private fun writeCtrl(cmd: String): Boolean {
    // Without a connection or control characteristic the command is dropped, not queued.
    val gatt = btGatt ?: return false
    val char  = ctrlChar ?: return false
    val bytes = cmd.toByteArray()
    return try {
      char.value = bytes
      char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      val ok = gatt.writeCharacteristic(char)
      // Records the accepted bytes so onCharacteristicWrite can requeue them on failure.
      if (ok) { inFlight = bytes; Log.i(TAG, "BLE write '$cmd' → ESP32") }
      else {
        Log.w(TAG, "writeCharacteristic returned false — queuing '$cmd'")
        pendingWrites.add(bytes)
      }
      ok
    } catch (e: Exception) {
      Log.w(TAG, "writeCtrl ${e.message}")
      // A thrown write is queued at the tail for the next flush.
      pendingWrites.add(bytes)
      false
    }
  }

  @Suppress("MissingPermission")
  private fun flushPending() {
    val gatt = btGatt ?: return
    val char = ctrlChar ?: return
    // Writes until the stack refuses one (a write still in flight); the rest go when it completes.
    while (true) {
      val item = pendingWrites.poll() ?: break
      try {
        char.value     = item
        char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // Refused (stack busy): the command stays first in line for the next flush.
        if (!gatt.writeCharacteristic(char)) { pendingWrites.addFirst(item); break }
        // Each accepted item becomes the one requeued if its completion reports failure.
        inFlight = item
        Log.i(TAG, "flushed pending '${String(item)}'")
      } catch (_: Exception) {
        // After an exception the item goes to the tail, behind any commands queued after it.
        pendingWrites.add(item)
        break
      }
    }
  }
}
