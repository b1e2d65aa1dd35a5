/*
 * Stand-in for the JalroRo lamp, the BLE peripheral that the app drives. It lives on Robolectric's
 * Bluetooth shadows: it advertises through ShadowBluetoothLeScanner, takes the connection through
 * ShadowBluetoothDevice's interceptor, offers the lamp's GATT service, and wraps the app's
 * callback to see each write, answer each read and notify. Everything it answers is computed from
 * its state and from what was written to it, in the texts that LampSession's notes describe.
 */
package com.jalroro.remote.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

class LampPeripheral(
    val name: String = "JalroRo-7F3A",
    val address: String = "C0:FF:EE:00:7F:3A",
    val serial: String = "JR-2024-0173",
    var firmware: String = "1.4.0",
) {
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    private val service = BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    /** Out of range, the lamp takes no connection until it comes back. */
    var inRange = true; private set
    private var app: BluetoothGattCallback? = null

    // ---- What the lamp holds ----
    var led = ""; private set                      // the last LED command, "0,cmd,blink,1000,level"
    var resting = false; private set
    val visibleNetworks = linkedMapOf("CasaRossi" to -48, "Ufficio" to -71, "Ospiti" to -63)
    var ssid = ""; private set
    var password = ""; private set
    var networkCode = 0; private set
    var preset = ByteArray(25)
    var safe = false; private set
    var percent = 92
    var millivolts = 4110
    var pluggedIn = true
    var fault = 0
    var chain: ByteArray? = null; private set      // as chainBytes wrote it
    var chainRunning = false; private set
    private var chainStartedAt = 0L
    var volume = 60; private set
    val stateSounds = IntArray(5)
    val clips = HashMap<Int, ByteArray>()
    var voicePartition = true
    var voiceMaxMs = 3000
    val played = mutableListOf<Int>()
    var approvedFirmware: String? = null; private set
    /** When set, the lamp's Wi-Fi radio fails each scan with this reason. */
    var scanError: String? = null
    private var clipSlot = -1
    private var clipData = ByteArray(0)
    private var clipBroken = false

    init {
        val rw = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE
        for (id in listOf("FFF1", "FFF2", "FFF3", "FFF4", "FFF5", "FFF6", "FFF7", "FFF8", "FFF9", "FFFA", "FFFB",
            "FFFC", "FFFD", "FFFE", "FFEF", "FFEE", "FFEB", "FFEA")) {
            val notifies = id in listOf("FFF5", "FFF7", "FFF8")
            val c = BluetoothGattCharacteristic(uuid(id),
                if (notifies) rw or BluetoothGattCharacteristic.PROPERTY_NOTIFY else rw,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            c.value = ByteArray(0) // the shadow reads only a characteristic that holds a value
            if (notifies) c.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(c)
        }
    }

    /** Switches the phone's Bluetooth on and puts the lamp in range, advertising its name and service. */
    fun install(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        val advert = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xF0.toByte(), 0xFF.toByte(), (name.length + 1).toByte(), 0x09) +
            name.toByteArray()
        // Every scan here reports the lamp at a fixed -55 dBm with timestamp 0, whereas a real
        // Android ScanResult carries the signal strength and time measured for each advertisement
        // heard.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert), -55, 0L))
    }

    private fun attach(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        app = shadow.gattCallback
        gatt = g
        shadow.setGattCallback(Wrapper(shadow.gattCallback))
        shadow.addDiscoverableService(service)
        service.characteristics.filter { it.descriptors.isNotEmpty() }.forEach { shadow.allowCharacteristicNotification(it) }
        if (inRange) g.connect()
    }

    /** The lamp goes out of range: the link drops from its side. */
    fun goAway() {
        inRange = false
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Back in range, the lamp takes the connection that the phone is still attempting. */
    fun comeBack() {
        inRange = true
        gatt?.connect()
    }

    val ledParts: List<String> get() = led.split(',')

    private inner class Wrapper(private val inner: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            inner.onConnectionStateChange(g, status, newState)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = inner.onMtuChanged(g, mtu, status)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = inner.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            inner.onDescriptorWrite(g, d, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val ok = written(short(c), c.value ?: ByteArray(0))
            inner.onCharacteristicWrite(g, c, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            inner.onCharacteristicRead(g, c, valueOf(short(c)), status)
    }

    private fun short(c: BluetoothGattCharacteristic) = c.uuid.toString().substring(4, 8).uppercase()

    private fun notify(id: String, value: ByteArray) = main.post {
        val g = gatt ?: return@post
        app?.onCharacteristicChanged(g, service.getCharacteristic(uuid(id)), value)
    }

    // ---- Reads ----

    val batteryText: String
        get() {
            // Safe charging holds the charge around 90%.
            val charging = pluggedIn && percent < 100 && !(safe && percent >= 90)
            val state = if (charging) 2 else if (pluggedIn && percent >= 100) 3 else 0
            return "$percent,$millivolts,${if (charging) 1 else 0},$state,$fault"
        }

    val networkText: String get() = "$networkCode,$ssid"

    val audioText: String
        get() = (listOf(volume) + stateSounds.toList() +
            listOf(clips.keys.sumOf { 1 shl it }, if (voicePartition) 1 else 0, voiceMaxMs)).joinToString(",")

    /** Loop, current step, running, step count, then the steps as chainBytes gave them. */
    val chainStateBytes: ByteArray
        get() {
            val c = chain ?: return byteArrayOf(0, 0, 0, 0)
            val count = c[2].toInt()
            val steps = (0 until count).map { c.copyOfRange(3 + it * 8, 11 + it * 8) }
            val times = steps.map { (it[3].u or (it[4].u shl 8)) + (it[5].u or (it[6].u shl 8)) }
            val total = times.sum()
            var elapsed = ((System.currentTimeMillis() - chainStartedAt) / 100).toInt()
            if (chainRunning && c[1].toInt() == 0 && elapsed >= total) chainRunning = false
            if (total > 0) elapsed %= total
            var step = 0
            while (chainRunning && step < count - 1 && elapsed >= times[step]) elapsed -= times[step++]
            return byteArrayOf(c[1], step.toByte(), if (chainRunning) 1 else 0, count.toByte()) +
                steps.fold(ByteArray(0)) { a, s -> a + s }
        }

    private val Byte.u get() = toInt() and 0xFF

    private fun valueOf(id: String): ByteArray = when (id) {
        "FFF7" -> networkText.toByteArray()
        "FFF8" -> batteryText.toByteArray()
        "FFF9" -> name.toByteArray()
        "FFFB" -> byteArrayOf(if (safe) 1 else 0)
        "FFFC" -> preset
        "FFFE" -> serial.toByteArray()
        "FFEF" -> firmware.toByteArray()
        "FFEB" -> chainStateBytes
        "FFEA" -> audioText.toByteArray()
        else -> ByteArray(0)
    }

    // ---- Writes: false answers the write with a failure ----

    private fun written(id: String, value: ByteArray): Boolean {
        val text = String(value)
        when (id) {
            "FFF1" -> ssid = text
            "FFF2" -> password = text
            "FFF3" -> applyNetwork()
            "FFF4" -> scan()
            "FFF6" -> {
                if (text.split(',').size != 5) return false
                led = text
                resting = false
                chainRunning = false
            }
            "FFFA" -> {
                if (text != "rest") return false
                resting = true
                chainRunning = false
                led = ""
            }
            "FFFB" -> safe = value.isNotEmpty() && value[0] != 0.toByte()
            "FFFC" -> if (value.size == 25) preset = value.copyOf() else return false
            "FFEB" -> return chainWritten(value)
            "FFEA" -> return audio(text)
            "FFFD" -> return clipPacket(value)
            "FFEE" -> {
                if (text.isBlank() || text == firmware) return false
                approvedFirmware = text
            }
        }
        return true
    }

    private fun applyNetwork() {
        networkCode = when {
            ssid.isEmpty() -> 0
            ssid in visibleNetworks && password.length >= 8 -> 2
            else -> 3
        }
        if (networkCode == 0) password = ""
        notify("FFF7", networkText.toByteArray())
    }

    /** The scan list goes out as several notifications, closed by "--END--". */
    private fun scan() {
        val list = scanError?.let { "--ERROR--\t$it\n--END--" }
            ?: (visibleNetworks.entries.joinToString("") { "${it.key}\t${it.value}\n" } + "--END--")
        list.chunked(16).forEach { notify("FFF5", it.toByteArray()) }
    }

    private fun chainWritten(value: ByteArray): Boolean {
        if (value.size == 1 && value[0] == 0.toByte()) {
            chainRunning = false
            return true
        }
        if (value.size < 3 || value[0] != 1.toByte() || value.size != 3 + value[2] * 8) return false
        chain = value.copyOf()
        chainRunning = value[2] > 0
        chainStartedAt = System.currentTimeMillis()
        led = ""
        return true
    }

    private fun audio(text: String): Boolean {
        val p = text.split(':')
        val n = p.drop(1).map { it.toIntOrNull() }
        when {
            p[0] == "volume" && n.size == 1 && n[0] in 0..100 -> volume = n[0]!!
            p[0] == "state" && n.size == 2 && n[0] in 0..4 && n[1] != null -> stateSounds[n[0]!!] = n[1]!!
            p[0] == "play" && n.size == 1 && n[0] != null -> {
                if (n[0]!! >= 16 && (n[0]!! - 16) !in clips) return false
                played.add(n[0]!!)
            }
            p[0] == "delete" && n.size == 1 -> clips.remove(n[0] ?: return false)
            p[0] == "clip" && p.size == 4 && p[1] == "begin" -> {
                val size = p[3].toIntOrNull() ?: return false
                if (!voicePartition || size > voiceMaxMs * 8) return false
                clipSlot = p[2].toIntOrNull() ?: return false
                clipData = ByteArray(size)
                clipBroken = false
            }
            p[0] == "clip" && p.size == 4 && p[1] == "end" -> {
                val crc = CRC32().apply { update(clipData) }.value
                if (clipBroken || p[2].toIntOrNull() != clipSlot || p[3] != "%08x".format(crc)) return false
                clips[clipSlot] = clipData
                clipSlot = -1
            }
            else -> return false
        }
        return true
    }

    private fun clipPacket(value: ByteArray): Boolean {
        if (clipSlot < 0 || value.size < 4) return false
        val offset = value[0].u or (value[1].u shl 8) or (value[2].u shl 16) or (value[3].u shl 24)
        if (offset + value.size - 4 > clipData.size) {
            clipBroken = true
            return false
        }
        System.arraycopy(value, 4, clipData, offset, value.size - 4)
        return true
    }
}
