/*
 * Manages one Bluetooth LE link to a saved cycling speed and cadence sensor and turns its crank
 * measurements into cadence values for a listener. A connection starts at connectSavedSensor: on
 * API 26 and later it opens an auto-connect GATT link directly, while on older releases it first
 * scans for the saved address and then connects directly. The GATT callback then chains
 * connection, service discovery, notification enable and descriptor write, and every later
 * notification is parsed on the main-thread handler. All shared state resets when a link ends, and
 * automatic reconnects are posted to that same handler unless disconnect or close set the
 * suppressing flags.
 */
package de.mibedex.gpstacho

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.core.location.LocationManagerCompat
import kotlin.math.roundToInt

class CadenceSensorClient(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Callbacks the client reports through; onCadence receives null when no cadence is known and 0
     * when the crank is treated as stopped.
     */
    interface Listener {
        fun onConnectionChanged(connected: Boolean, sensorName: String?)
        fun onCadence(rpm: Int?)
        fun onStatus(text: String)
        fun onError(text: String)
    }

    /**
     * Main-looper handler that runs measurement parsing and all delayed work: the zero-cadence
     * timer, reconnects, the scan timeout and the legacy delays before discovery and descriptor
     * writes.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    private val adapter get() = bluetoothManager?.adapter

    /**
     * The current link; callbacks compare their GATT object against it by identity so events from
     * an already replaced or closed link are ignored.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Set by disconnect and close, cleared by connectSavedSensor and reconnectSavedSensor; while
     * set, no automatic reconnect or legacy scan result leads to a new connection.
     */
    @Volatile private var manualDisconnect = false
    private var sensorName: String? = null
    /**
     * Previous crank counter and event time, both null until the first crank sample after a reset,
     * so that first sample only primes the deltas.
     */
    private var previousCrankRevolutions: Int? = null
    private var previousCrankEventTime: Int? = null
    private var lastCadenceRpm: Int? = null
    /**
     * Legacy scan state, all cleared together by stopLegacyReconnectScan.
     */
    private var legacyReconnectScanner: BluetoothLeScanner? = null
    private var legacyReconnectScanning = false
    private var legacyReconnectAddress: String? = null
    @Volatile private var closed = false

    /**
     * Fires when no new cadence arrived within the last computed delay and reports 0 once,
     * skipping the call if 0 was already reported.
     */
    private val zeroCadenceRunnable = Runnable {
        if (lastCadenceRpm != 0) {
            lastCadenceRpm = 0
            listener.onCadence(0)
        }
    }

    private val reconnectRunnable = Runnable {
        if (!manualDisconnect && !closed) {
            connectSavedSensor()
        }
    }

    /**
     * Ends a legacy scan that found nothing within its window and retries after 1.2 s.
     */
    private val legacyReconnectScanTimeoutRunnable = Runnable {
        if (legacyReconnectScanning) {
            stopLegacyReconnectScan()
            if (!manualDisconnect && !closed) {
                listener.onStatus(context.getString(R.string.status_sensor_sleeping_reconnect))
                scheduleReconnect(1_200)
            }
        }
    }

    /**
     * The scan runs without filters, so every advertiser arrives here and only a device whose
     * address matches the saved one case-insensitively is connected.
     */
    private val legacyReconnectScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val targetAddress = legacyReconnectAddress ?: return
            if (!result.device.address.equals(targetAddress, ignoreCase = true)) return
            stopLegacyReconnectScan()
            connectDirect(result.device)
        }

        override fun onScanFailed(errorCode: Int) {
            legacyReconnectScanning = false
            legacyReconnectScanner = null
            handler.removeCallbacks(legacyReconnectScanTimeoutRunnable)
            if (!manualDisconnect && !closed) {
                listener.onStatus(context.getString(R.string.status_sensor_sleeping_reconnect))
                scheduleReconnect(1_500)
            }
        }
    }

    /**
     * Returns without doing anything while a link or legacy scan already exists, then checks
     * permission, adapter, Bluetooth state and a saved address in that order, reporting the first
     * failure.
     */
    fun connectSavedSensor() {
        if (gatt != null || legacyReconnectScanning) return
        if (!hasConnectPermission()) {
            listener.onError(context.getString(R.string.error_bluetooth_permission_missing))
            return
        }
        val bluetooth = adapter
        if (bluetooth == null) {
            listener.onError(context.getString(R.string.error_bluetooth_not_supported))
            return
        }
        if (!bluetooth.isEnabled) {
            listener.onError(context.getString(R.string.error_bluetooth_off))
            return
        }
        val address = CadencePrefs.sensorAddress(context)
        if (address.isNullOrBlank()) {
            listener.onStatus(context.getString(R.string.status_no_sensor_selected))
            return
        }
        sensorName = CadencePrefs.sensorName(context) ?: context.getString(R.string.generic_csc_sensor)
        // Clearing both flags here lets an explicit connect revive a client that close had shut
        // down.
        manualDisconnect = false
        closed = false
        cancelReconnect()
        resetMeasurementState()
        listener.onConnectionChanged(false, sensorName)
        listener.onCadence(null)
        listener.onStatus(context.getString(R.string.status_waiting_for_sensor_format, sensorName))

        if (useLegacyReconnectStrategy()) {
            startLegacyReconnectScan(address)
            return
        }

        // getRemoteDevice throws on a malformed address, which runCatching turns into the error
        // path.
        val device = runCatching { bluetooth.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            listener.onError(context.getString(R.string.error_saved_sensor_open))
            return
        }
        connectAuto(device)
    }

    /**
     * Tears down any current link first, because connectSavedSensor returns early while gatt is
     * non-null.
     */
    fun reconnectSavedSensor() {
        manualDisconnect = false
        cancelReconnect()
        closeGattSilently()
        resetMeasurementState()
        connectSavedSensor()
    }

    fun disconnect() {
        manualDisconnect = true
        cancelReconnect()
        resetMeasurementState()
        closeGattSilently()
        listener.onConnectionChanged(false, sensorName)
        listener.onCadence(null)
        listener.onStatus(context.getString(R.string.status_not_connected))
    }

    /**
     * Same teardown as disconnect but without listener callbacks; closed blocks pending reconnect
     * runnables and scan results until connectSavedSensor is called again.
     */
    fun close() {
        closed = true
        manualDisconnect = true
        cancelReconnect()
        resetMeasurementState()
        closeGattSilently()
    }

    /**
     * Clears the field before disconnecting so later callbacks from the old link fail the identity
     * checks.
     */
    private fun closeGattSilently() {
        stopLegacyReconnectScan()
        val oldGatt = gatt
        gatt = null
        runCatching { oldGatt?.disconnect() }
        runCatching { oldGatt?.close() }
    }

    private fun resetMeasurementState() {
        previousCrankRevolutions = null
        previousCrankEventTime = null
        lastCadenceRpm = null
        handler.removeCallbacks(zeroCadenceRunnable)
    }

    /**
     * Replaces any pending reconnect, and does nothing after a manual disconnect, after close, or
     * when no sensor is saved.
     */
    private fun scheduleReconnect(delayMs: Long = 1_500) {
        if (manualDisconnect || closed || !CadencePrefs.hasSensor(context)) return
        cancelReconnect()
        handler.postDelayed(reconnectRunnable, delayMs)
    }

    private fun cancelReconnect() {
        handler.removeCallbacks(reconnectRunnable)
    }

    /**
     * Unlike closeGattWithError, this reports cadence 0 and schedules a reconnect; the error
     * variant reports null and stays disconnected.
     */
    private fun closeGattAndRetry(callbackGatt: BluetoothGatt, statusText: String) {
        if (gatt === callbackGatt) gatt = null
        runCatching { callbackGatt.disconnect() }
        runCatching { callbackGatt.close() }
        resetMeasurementState()
        listener.onConnectionChanged(false, sensorName)
        listener.onCadence(0)
        listener.onStatus(statusText)
        scheduleReconnect()
    }

    private fun closeGattWithError(callbackGatt: BluetoothGatt, errorText: String) {
        if (gatt === callbackGatt) gatt = null
        runCatching { callbackGatt.disconnect() }
        runCatching { callbackGatt.close() }
        resetMeasurementState()
        listener.onConnectionChanged(false, sensorName)
        listener.onCadence(null)
        listener.onError(errorText)
    }

    /**
     * Parses a cycling speed and cadence measurement: a flags byte, optional 6 bytes of wheel
     * data, then a 16-bit crank revolution count and a 16-bit event time in 1/1024 s units, both
     * little-endian.
     */
    private fun handleMeasurement(value: ByteArray?) {
        if (value == null || value.isEmpty()) return
        val flags = value[0].toInt() and 0xFF
        val hasWheelData = flags and 0x01 != 0
        val hasCrankData = flags and 0x02 != 0
        var offset = 1
        if (hasWheelData) {
            // Wheel data (4 bytes revolutions + 2 bytes event time) precedes crank data
            if (value.size < 7) return
            offset += 6
        }
        // Wheel-only packets carry no cadence, so cadence is reported as unknown.
        if (!hasCrankData) {
            listener.onStatus(context.getString(R.string.status_connected_speed_data))
            listener.onCadence(null)
            return
        }
        if (value.size < offset + 4) return
        val crankRevolutions = u16le(value, offset)
        val crankEventTime = u16le(value, offset + 2)
        val prevRevolutions = previousCrankRevolutions
        val prevEventTime = previousCrankEventTime
        previousCrankRevolutions = crankRevolutions
        previousCrankEventTime = crankEventTime
        if (prevRevolutions == null || prevEventTime == null) {
            listener.onStatus(context.getString(R.string.status_cadence_receiving))
            return
        }
        // Masking keeps 16-bit wraparound correct: previous 65535 and current 1 give a delta of 2.
        val revolutionDelta = (crankRevolutions - prevRevolutions) and 0xFFFF
        val timeDelta = (crankEventTime - prevEventTime) and 0xFFFF
        // A zero delta means the packet repeats the last crank event, so no new cadence is
        // computed.
        if (revolutionDelta == 0 || timeDelta == 0) return
        // Example: 2 revolutions over 2048 ticks gives 60 * 2 * 1024 / 2048 = 60 rpm.
        val rpm = (60.0 * revolutionDelta * 1024.0 / timeDelta.toDouble()).roundToInt()
        // Values above 300 rpm are dropped as implausible without updating lastCadenceRpm.
        if (rpm !in 0..300) return
        lastCadenceRpm = rpm
        listener.onCadence(rpm)
        listener.onStatus(context.getString(R.string.status_cadence_receiving))
        // Waits about two crank periods before reporting zero, clamped to 1.5 to 3.5 s: 60 rpm
        // gives 2000 ms, 20 rpm gives 6000 clamped to 3500, and 100 rpm gives 1200 raised to 1500.
        val nextZeroDelay = (120_000L / rpm.coerceAtLeast(1)).coerceIn(1_500, 3_500)
        handler.removeCallbacks(zeroCadenceRunnable)
        handler.postDelayed(zeroCadenceRunnable, nextZeroDelay)
    }

    /**
     * True on API 25 and below, where the code scans first and adds short delays before GATT
     * operations.
     */
    private fun useLegacyReconnectStrategy(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1

    /**
     * autoConnect true lets the system keep waiting for the device, so no scan is needed on newer
     * releases.
     */
    private fun connectAuto(device: BluetoothDevice) {
        gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Ignored if the client was disconnected or closed while scanning, or a link already exists.
     */
    private fun connectDirect(device: BluetoothDevice) {
        if (manualDisconnect || closed || gatt != null) return
        listener.onStatus(context.getString(R.string.status_waiting_for_sensor_format, sensorName ?: device.address))
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Below API 31, BLE scan results need fine location permission and location services enabled,
     * so both are checked first.
     */
    private fun startLegacyReconnectScan(address: String) {
        if (!hasLegacyScanPermissionAndLocation()) {
            listener.onError(context.getString(R.string.error_location_services_required_for_ble))
            return
        }
        val bluetooth = adapter
        val scanner = bluetooth?.bluetoothLeScanner
        if (scanner == null) {
            listener.onError(context.getString(R.string.error_bluetooth_not_supported))
            return
        }
        stopLegacyReconnectScan()
        legacyReconnectAddress = address
        legacyReconnectScanner = scanner
        legacyReconnectScanning = true
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // If starting the scan throws, the scan state is cleared and a reconnect is retried
            // after 1.5 s.
            scanner.startScan(emptyList(), settings, legacyReconnectScanCallback)
        } catch (_: Exception) {
            legacyReconnectScanning = false
            legacyReconnectScanner = null
            scheduleReconnect(1_500)
            return
        }
        handler.removeCallbacks(legacyReconnectScanTimeoutRunnable)
        // The scan is bounded to 8 s; the timeout runnable stops it and schedules the next
        // attempt.
        handler.postDelayed(legacyReconnectScanTimeoutRunnable, 8_000)
    }

    private fun stopLegacyReconnectScan() {
        if (legacyReconnectScanning) {
            runCatching { legacyReconnectScanner?.stopScan(legacyReconnectScanCallback) }
        }
        legacyReconnectScanning = false
        legacyReconnectScanner = null
        legacyReconnectAddress = null
        handler.removeCallbacks(legacyReconnectScanTimeoutRunnable)
    }

    /**
     * Runs only while this GATT object is still the current link; on legacy releases discovery
     * starts after 250 ms instead of immediately.
     */
    private fun discoverServices(callbackGatt: BluetoothGatt) {
        val startDiscovery = Runnable {
            if (manualDisconnect || closed || gatt !== callbackGatt) return@Runnable
            val started = callbackGatt.discoverServices()
            if (!started) {
                closeGattAndRetry(callbackGatt, context.getString(R.string.status_services_read_failed_retry))
            }
        }
        if (useLegacyReconnectStrategy()) {
            handler.postDelayed(startDiscovery, 250)
        } else {
            startDiscovery.run()
        }
    }

    /**
     * Enables notifications on the sensor; API 33 and later use the value-taking overload, while
     * older releases set the descriptor value before writing it.
     */
    private fun writeCccd(callbackGatt: BluetoothGatt, cccd: BluetoothGattDescriptor) {
        if (manualDisconnect || closed || gatt !== callbackGatt) return
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33.writeDescriptor(callbackGatt, cccd)
        } else {
            @Suppress("DEPRECATION")
            run {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                callbackGatt.writeDescriptor(cccd)
            }
        }
        if (!started) {
            closeGattAndRetry(callbackGatt, context.getString(R.string.status_cadence_activation_failed_retry))
        }
    }

    /**
     * Keeps the API 33 writeDescriptor overload in its own object, which is only reached when the
     * SDK check passes.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private object Api33 {
        fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor): Boolean {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothGatt.GATT_SUCCESS
        }
    }

    /**
     * Returns true on API 31 and later without any check.
     */
    private fun hasLegacyScanPermissionAndLocation(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234.
     */
    private fun u16le(bytes: ByteArray, offset: Int): Int {
        return (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
    }

    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private val gattCallback = object : BluetoothGattCallback() {
        // A connected state with a failing status is treated like a dropped link: it is closed and
        // retried.
        override fun onConnectionStateChange(callbackGatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        closeGattAndRetry(callbackGatt, context.getString(R.string.status_connection_interrupted_retry))
                        return
                    }
                    // Adopts the callback's GATT object as the current link and stops any pending
                    // reconnect or scan before discovery begins.
                    gatt = callbackGatt
                    cancelReconnect()
                    stopLegacyReconnectScan()
                    listener.onConnectionChanged(true, sensorName)
                    listener.onStatus(context.getString(R.string.status_connected_reading_services))
                    discoverServices(callbackGatt)
                }
                // Every disconnect closes this GATT object; the current link is cleared only if it
                // is this object, and a reconnect follows only if the drop was not requested.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    runCatching { callbackGatt.close() }
                    if (gatt === callbackGatt) gatt = null
                    resetMeasurementState()
                    listener.onConnectionChanged(false, sensorName)
                    if (!manualDisconnect && !closed) {
                        listener.onCadence(0)
                        listener.onStatus(context.getString(R.string.status_sensor_sleeping_reconnect))
                        scheduleReconnect()
                    } else {
                        listener.onCadence(null)
                        listener.onStatus(context.getString(R.string.status_not_connected))
                    }
                }
            }
        }

        // Looks up the measurement characteristic and its configuration descriptor; if either is
        // missing the link closes without retry, while failed discovery or a failed notification
        // enable triggers a retry.
        override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeGattAndRetry(callbackGatt, context.getString(R.string.status_services_read_failed_retry))
                return
            }
            val service = callbackGatt.getService(CscProtocol.SERVICE_UUID)
            val characteristic = service?.getCharacteristic(CscProtocol.MEASUREMENT_UUID)
            if (characteristic == null) {
                closeGattWithError(callbackGatt, context.getString(R.string.error_no_csc_measurement))
                return
            }
            if (!callbackGatt.setCharacteristicNotification(characteristic, true)) {
                closeGattAndRetry(callbackGatt, context.getString(R.string.status_cadence_activation_failed_retry))
                return
            }
            val cccd = characteristic.getDescriptor(CscProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID)
            if (cccd == null) {
                closeGattWithError(callbackGatt, context.getString(R.string.error_csc_descriptor_missing))
                return
            }
            // Legacy releases wait 150 ms before the descriptor write, and writeCccd checks the
            // link again when it runs.
            if (useLegacyReconnectStrategy()) {
                handler.postDelayed({ writeCccd(callbackGatt, cccd) }, 150)
            } else {
                writeCccd(callbackGatt, cccd)
            }
        }

        // Success only updates the status; cadence starts once notifications arrive and pass
        // through handleMeasurement.
        override fun onDescriptorWrite(callbackGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid != CscProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onStatus(context.getString(R.string.status_connected_move_crank))
            } else {
                closeGattAndRetry(callbackGatt, context.getString(R.string.status_cadence_activation_failed_retry))
            }
        }

        // Path used below API 33: the value is read from the characteristic inside the callback,
        // and parsing is posted to the main thread.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value
            handler.post { handleMeasurement(value) }
        }

        // API 33 and later deliver the value directly, and it is parsed on the main thread like
        // the older path.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handler.post { handleMeasurement(value) }
        }
    }
}
