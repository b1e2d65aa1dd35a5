package com.jalroro.remote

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
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import java.util.zip.CRC32

/**
 * BleLink — the single BLE client for the JalroRo peripheral.
 *
 * It knows the GATT map and a write queue; what the link means lives in [LampSession].
 *
 * Writes are queued and strictly serialised: the next one starts only once the
 * previous one has completed.
 *
 * Threading: every BLE callback is posted onto the main thread, so the write
 * queue is only ever touched from one thread.
 */
class BleLink(
    private val context: Context,
    private val session: LampSession,
) {
    private val main = Handler(Looper.getMainLooper())

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    var ready = false
        private set

    private var gatt: BluetoothGatt? = null
    private var connecting = false
    private var writing = false

    private val serviceUuid = uuid("FFF0")
    private val ssidUuid = uuid("FFF1")
    private val passwordUuid = uuid("FFF2")
    private val applyUuid = uuid("FFF3")
    private val scanRequestUuid = uuid("FFF4")
    private val scanResultsUuid = uuid("FFF5")
    private val ledUuid = uuid("FFF6")
    private val networkUuid = uuid("FFF7")
    private val batteryUuid = uuid("FFF8")
    private val powerUuid = uuid("FFFA")
    private val nameUuid = uuid("FFF9")
    private val safeUuid = uuid("FFFB")
    private val presetUuid = uuid("FFFC")
    private val serialUuid = uuid("FFFE")
    private val firmwareVersionUuid = uuid("FFEF")
    private val firmwareApproveUuid = uuid("FFEE")
    private val chainUuid = uuid("FFEB")
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val chars = HashMap<UUID, BluetoothGattCharacteristic>()

    // Operation queue. Each write carries a kind; succeed/fail use it to report
    // the outcome to the session.
    private sealed class Op {
        class Write(val characteristic: BluetoothGattCharacteristic, val value: ByteArray, val kind: String) : Op()
        class Read(val characteristic: BluetoothGattCharacteristic) : Op()
        class Descriptor(val descriptor: BluetoothGattDescriptor, val value: ByteArray) : Op()
    }
    private val queue = ArrayDeque<Op>()
    private var pendingLed: ByteArray? = null
    private var mtu = 23
    private var currentKind = "other"
    private var setupDone = false
    private var yielding = false
    private var lampWaiter: ((Boolean) -> Unit)? = null
    private var queuedLamp: Triple<String, Boolean, Int>? = null
    private var lampTimeout: Runnable? = null
    private var scanTimeout: Runnable? = null
    private var scanSession = 0
    private var scanBuffer = ""

    // ---- Scan ----

    fun startScan() {
        val a = adapter ?: return
        if (!a.isEnabled || !session.hasBlePermission()) return
        if (ready) return // already connected. Do not scan.
        val scanner = a.bluetoothLeScanner ?: return

        // Only register the scan callback once.
        if (!scanning) {
            val filters = listOf(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(serviceUuid))
                    .build(),
            )
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            try {
                scanner.startScan(filters, settings, scanCallback)
                scanning = true
            } catch (_: SecurityException) {
                session.noteStatus("Consenti il Bluetooth")
                return
            }
        }

        // Connect straight to a remembered address, if there is one and no attempt is running.
        val address = session.store.peripheralAddress
        if (address.isNotEmpty() && !connecting && gatt == null) {
            val device = a.getRemoteDevice(address)
            connect(device)
        }
    }

    fun stopScan() {
        if (!scanning) return
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
        }
    }

    private var scanning = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            main.post { consider(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            main.post { results.forEach { consider(it) } }
        }
    }

    private fun consider(result: ScanResult) {
        if (ready || connecting) return
        val name = result.scanRecord?.deviceName ?: result.device.name ?: ""
        val services = result.scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()
        val matches = name.contains("jalroro", ignoreCase = true) || services.contains(serviceUuid)

        // No name and no advertised services: try it anyway, without remembering the address.
        if (!matches && result.scanRecord?.serviceUuids.isNullOrEmpty() && name.isEmpty()) {
            connect(result.device)
            return
        }
        if (!matches) return

        session.store.peripheralAddress = result.device.address
        connect(result.device)
    }

    private fun connect(device: BluetoothDevice) {
        if (connecting || ready) return
        connecting = true
        session.noteStatus("Connessione…")
        gatt = try {
            device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) {
            connecting = false
            session.noteStatus("Consenti il Bluetooth")
            return
        }
    }

    // ---- Connect ----

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt = g
                    session.noteStatus("Individuo i comandi...")
                    // Ask for a larger MTU, then discover services.
                    try {
                        g.requestMtu(185)
                        g.discoverServices()
                    } catch (_: SecurityException) {
                        drop(g)
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    drop(g)
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            main.post {
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
                continueSetup()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                val service = g.getService(serviceUuid)
                if (service == null) {
                    session.noteStatus("Fuori portata")
                    try { g.disconnect() } catch (_: SecurityException) {}
                    return@post
                }
                chars.clear()
                service.characteristics.forEach { chars[it.uuid] = it }

                ready = chars[ssidUuid] != null && chars[passwordUuid] != null && chars[applyUuid] != null
                connecting = false
                stopScan()
                session.onReady(ready)
                if (!ready) return@post

                main.postDelayed({ continueSetup() }, 500)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            main.post {
                writing = false
                if (status == BluetoothGatt.GATT_SUCCESS) succeed(currentKind) else fail(currentKind)
                pump()
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post {
                writing = false
                pump()
            }
        }

        // API 33+ delivers the value directly.
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            main.post {
                writing = false
                if (status == BluetoothGatt.GATT_SUCCESS) ingest(c.uuid, value)
                pump()
            }
        }

        @Deprecated("Legacy read callback")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            main.post {
                writing = false
                if (status == BluetoothGatt.GATT_SUCCESS) ingest(c.uuid, c.value ?: ByteArray(0))
                pump()
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            main.post { ingest(c.uuid, value) }
        }

        @Deprecated("Legacy notify callback")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            main.post { c.value?.let { ingest(c.uuid, it) } }
        }
    }

    // Runs once per connection, after discovery: arms notifications and reads the initial state.
    private fun continueSetup() {
        if (setupDone || !ready) return
        setupDone = true

        // Arm notifications first.
        listOf(scanResultsUuid, batteryUuid, networkUuid).forEach { uuid ->
            chars[uuid]?.let { armNotify(it) }
        }

        // Then read the current state.
        listOf(batteryUuid, networkUuid, nameUuid, serialUuid, firmwareVersionUuid, presetUuid, safeUuid, chainUuid, audioUuid).forEach { uuid ->
            chars[uuid]?.let { enqueueRead(it) }
        }

        // A network scan requested while we were still connecting goes out now.
        if (session.scanWhenReady) {
            session.scanWhenReady = false
            scanNetworks()
        }
        // So does a lamp command queued by sendOrConnect.
        dispatchQueued()
        session.flushPreset()
        pump()
    }

    private fun armNotify(characteristic: BluetoothGattCharacteristic) {
        try {
            gatt?.setCharacteristicNotification(characteristic, true)
        } catch (_: SecurityException) {
            return
        }
        val descriptor = characteristic.getDescriptor(cccd) ?: return
        queue.add(Op.Descriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
    }

    // ---- Commands ----

    val hasChains: Boolean get() = ready && chars[chainUuid] != null

    private val audioUuid = uuid("FFEA")
    private val clipUuid = uuid("FFFD")

    val hasAudio: Boolean get() = ready && chars[audioUuid] != null

    // ---- Audio ----

    /**
     * Send one text command to the audio characteristic.
     *
     * Returns false and does nothing when the board has no audio or the link
     * is not ready.
     */
    fun audioCommand(text: String): Boolean {
        val c = chars[audioUuid] ?: return false
        if (!ready) return false
        enqueue(c, text.toByteArray(Charsets.UTF_8), kind = "audio")
        return true
    }

    fun readAudio() {
        val c = chars[audioUuid] ?: return
        if (ready) enqueueRead(c)
    }

    /**
     * Send one clip. Returns the count of writes queued before the end marker
     * (the begin command plus the data packets), or 0 if it could not be queued.
     *
     * Each data packet carries a 4-byte little-endian offset; its payload size
     * follows the negotiated MTU.
     */
    fun uploadClip(slot: Int, samples: ByteArray): Int {
        val audio = chars[audioUuid] ?: return 0
        val clip = chars[clipUuid] ?: return 0
        if (!ready || samples.isEmpty()) return 0

        // One upload at a time: drop any clip writes still waiting.
        queue.removeAll { it is Op.Write && (it.kind == "clip" || it.kind == "clipEnd") }

        val crc = CRC32().apply { update(samples) }.value

        enqueue(audio, "clip:begin:$slot:${samples.size}".toByteArray(Charsets.UTF_8), kind = "clip")

        val perWrite = (mtu - 7).coerceIn(16, 512)
        var offset = 0
        var writes = 1
        while (offset < samples.size) {
            val n = minOf(perWrite, samples.size - offset)
            val packet = ByteArray(4 + n)
            packet[0] = (offset and 0xFF).toByte()
            packet[1] = ((offset shr 8) and 0xFF).toByte()
            packet[2] = ((offset shr 16) and 0xFF).toByte()
            packet[3] = ((offset shr 24) and 0xFF).toByte()
            System.arraycopy(samples, offset, packet, 4, n)
            queue.add(Op.Write(clip, packet, kind = "clip"))
            offset += n
            writes++
        }

        queue.add(
            Op.Write(audio, "clip:end:$slot:${"%08x".format(crc)}".toByteArray(Charsets.UTF_8), kind = "clipEnd"),
        )

        // Read the audio state back once the whole clip is written.
        queue.add(Op.Read(audio))

        pump()
        return writes
    }

    /** Send a power command as text. */
    fun writePower(text: String) {
        val c = chars[powerUuid] ?: return
        if (!ready) return
        enqueue(c, text.toByteArray(Charsets.UTF_8), kind = "power")
    }

    /** Write the chain state. Returns false when the board has no chain or the link is not ready. */
    fun writeChain(bytes: ByteArray): Boolean {
        val c = chars[chainUuid] ?: return false
        if (!ready) return false
        // Only the latest chain write is kept.
        queue.removeAll { it is Op.Write && it.kind == "chain" }
        enqueue(c, bytes, kind = "chain")
        return true
    }

    /** Read the chain state. */
    fun readChain() {
        val c = chars[chainUuid] ?: return
        if (ready) enqueueRead(c)
    }

    /**
     * Ask the board to approve firmware [version].
     *
     * Returns false when the request cannot be sent, so the caller does not
     * report it as a success.
     */
    fun approveFirmware(version: String): Boolean {
        val c = chars[firmwareApproveUuid] ?: return false
        if (!ready) return false
        enqueue(c, version.toByteArray(Charsets.UTF_8), kind = "firmware")
        return true
    }

    /** Forget the saved network by writing empty credentials. */
    fun forgetNetwork() = configure("", "")

    /** Write WiFi credentials and apply them. */
    fun configure(ssid: String, password: String) {
        val ssidChar = chars[ssidUuid]
        val passwordChar = chars[passwordUuid]
        val applyChar = chars[applyUuid]
        if (!ready || ssidChar == null || passwordChar == null || applyChar == null) {
            session.noteStatus("Collega prima JalroRo")
            return
        }

        // A retry supersedes credentials still waiting to be written.
        queue.removeAll { it is Op.Write && (it.kind == "net" || it.kind == "apply") }

        session.noteStatus("Salvo la rete…")

        enqueue(ssidChar, ssid.toByteArray(Charsets.UTF_8), kind = "net")
        enqueue(passwordChar, password.toByteArray(Charsets.UTF_8), kind = "net")
        enqueue(applyChar, byteArrayOf(1), kind = "apply")
    }

    /**
     * Send a lamp command, first bringing the link up if it is not.
     *
     * The command is queued and dispatched once the link is ready. If that
     * does not happen within [waitMs], [done] is answered with false and the
     * command is abandoned.
     */
    fun sendOrConnect(command: String, blink: Boolean, level: Int, waitMs: Long, done: (Boolean) -> Unit) {
        // One attempt at a time. A second call supersedes the first: its waiter is answered with false.
        main.post {
            lampWaiter?.invoke(false)
            lampWaiter = done
            queuedLamp = Triple(command, blink, level)

            lampTimeout?.let { main.removeCallbacks(it) }
            val t = Runnable {
                queuedLamp = null
                finishLamp(false)
            }
            lampTimeout = t
            main.postDelayed(t, waitMs)

            session.connectionRequested = true

            if (ready) dispatchQueued() else startScan()
        }
    }

    private fun dispatchQueued() {
        val c = queuedLamp ?: return
        if (!ready) return
        setLed(c.first, c.second, c.third)
    }

    private fun finishLamp(ok: Boolean) {
        val waiter = lampWaiter ?: return
        lampTimeout?.let { main.removeCallbacks(it) }
        lampTimeout = null
        queuedLamp = null
        lampWaiter = null
        waiter(ok)
    }

    fun setLed(command: String, blink: Boolean, level: Int) {
        val c = chars[ledUuid]
        if (!ready || c == null) {
            session.noteStatus("Collega prima JalroRo")
            return
        }
        val payload = "0,$command,${if (blink) 1 else 0},1000,${level.coerceIn(0, 255)}"
        // Only the newest command is kept.
        pendingLed = payload.toByteArray(Charsets.UTF_8)
        main.post { pump() }
    }

    fun writePreset(bytes: ByteArray) {
        val c = chars[presetUuid] ?: return
        if (!ready || bytes.size != 25) return
        // Drop stale preset writes still waiting; only the latest is sent.
        queue.removeAll { it is Op.Write && it.kind == "preset" }
        enqueue(c, bytes, kind = "preset")
    }

    fun setSafe(enabled: Boolean) {
        val c = chars[safeUuid] ?: return
        if (!ready) return
        enqueue(c, byteArrayOf(if (enabled) 1 else 0), kind = "safe")
    }

    fun scanNetworks() {
        val scanRequest = chars[scanRequestUuid]
        val scanResults = chars[scanResultsUuid]
        if (!ready || scanRequest == null || scanResults == null) {
            session.noteStatus("Collega prima JalroRo")
            return
        }
        val token = ++scanSession
        scanBuffer = ""
        session.onScanStarted()

        armNotify(scanResults)

        enqueue(scanRequest, byteArrayOf(1), kind = "scan")

        // Give up if this scan has produced no result within 20 seconds.
        scanTimeout?.let { main.removeCallbacks(it) }
        val timeout = Runnable {
            if (session.scanningNetworks && scanSession == token) {
                session.onScanFinished(emptyList(), "Timeout scansione reti")
                scanBuffer = ""
            }
        }
        scanTimeout = timeout
        main.postDelayed(timeout, 20_000)
    }

    // ---- Queue ----

    private fun enqueue(c: BluetoothGattCharacteristic, value: ByteArray, kind: String) {
        queue.add(Op.Write(c, value, kind))
        pump()
    }

    private fun enqueueRead(c: BluetoothGattCharacteristic) {
        queue.add(Op.Read(c))
        pump()
    }

    private fun pump() {
        if (writing) return

        // A pending LED command goes ahead of the queue.
        pendingLed?.let { payload ->
            chars[ledUuid]?.let {
                if (!ready) {
                    // Keep it until the link is ready.
                } else {
                    pendingLed = null
                    writeNow(it, payload, kind = "led")
                    return
                }
            }
        }

        val op = queue.removeFirstOrNull() ?: return
        when (op) {
            is Op.Write -> writeNow(op.characteristic, op.value, op.kind)
            is Op.Descriptor -> writeDescriptor(op)
            is Op.Read -> {
                writing = true
                try {
                    if (gatt?.readCharacteristic(op.characteristic) != true) {
                        writing = false
                        pump()
                    }
                } catch (_: SecurityException) {
                    writing = false
                    pump()
                }
            }
        }
    }

    private fun writeNow(c: BluetoothGattCharacteristic, value: ByteArray, kind: String) {
        val g = gatt ?: return
        writing = true
        currentKind = kind

        // Characteristics that support WRITE get an acknowledged write. The others go
        // out without response and count as done as soon as they are handed over.
        val noReply = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0
        val writeType = if (noReply) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        val ok = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, value, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = writeType
                    c.value = value
                    g.writeCharacteristic(c)
                }
            }
        } catch (_: SecurityException) {
            false
        }

        if (!ok) {
            writing = false
            fail(kind)
            pump()
        } else if (noReply) {
            writing = false
            succeed(kind)
            pump()
        }
    }

    private fun writeDescriptor(op: Op.Descriptor) {
        val g = gatt ?: return
        writing = true
        val ok = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(op.descriptor, op.value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    op.descriptor.value = op.value
                    g.writeDescriptor(op.descriptor)
                }
            }
        } catch (_: SecurityException) {
            false
        }
        if (!ok) {
            writing = false
            pump()
        }
    }

    private fun succeed(kind: String) = when (kind) {
        "led" -> finishLamp(true)
        "apply" -> session.noteStatus("Rete salvata sulla scheda")
        "preset" -> session.ackPreset()
        "firmware" -> session.onFirmwareApproved()
        "clip" -> session.onClipProgress()
        "clipEnd" -> session.onClipSaved()
        else -> Unit
    }

    private fun fail(kind: String) = when (kind) {
        "led" -> {
            session.noteStatus("Errore comando luce")
            finishLamp(false)
        }
        "net" -> session.noteStatus("Errore invio rete")
        "apply" -> session.noteStatus("Errore invio rete")
        "scan" -> session.onScanFinished(emptyList(), "Errore scansione reti")
        "firmware" -> session.onFirmwareApproveFailed()
        "audio" -> session.noteStatus("Errore comando audio")
        "chain" -> session.noteStatus("La lampada ha rifiutato la catena")
        "clip", "clipEnd" -> {
            // Abandon the rest of the upload.
            queue.removeAll { it is Op.Write && (it.kind == "clip" || it.kind == "clipEnd") }
            session.onClipFailed()
        }
        else -> Unit
    }

    // ---- Yield ----
    //
    // Stops scanning and disconnects; the resulting drop is reported as a yield.

    fun yield() {
        if (ready) return
        yielding = true
        stopScan()
        gatt?.let {
            try {
                it.disconnect()
            } catch (_: SecurityException) {
            }
        }
        if (gatt == null) yielding = false
    }

    fun release() {
        yielding = true
        stopScan()
        val g = gatt
        if (g == null) {
            yielding = false
            return
        }
        try {
            g.disconnect()
        } catch (_: SecurityException) {
        }
    }

    private fun drop(g: BluetoothGatt) {
        ready = false
        connecting = false
        writing = false
        setupDone = false
        queue.clear()
        pendingLed = null
        chars.clear()
        mtu = 23
        try {
            g.close()
        } catch (_: SecurityException) {
        }

        // A disconnect asked for by yield or release is reported as a yield, not a drop.
        if (gatt === g) gatt = null
        if (yielding) {
            yielding = false
            session.onYielded()
            return
        }
        session.onDropped()
    }

    fun readPower() {
        chars[batteryUuid]?.let { enqueueRead(it) }
        chars[safeUuid]?.let { enqueueRead(it) }
    }

    // ---- Receive ----

    private fun ingest(id: UUID, value: ByteArray) {
        val text = String(value, Charsets.UTF_8)
        when (id) {
            batteryUuid -> session.applyBattery(text)
            networkUuid -> session.applyNetwork(text)
            nameUuid -> session.applyName(text.trim())
            serialUuid -> session.applySerial(text.trim())
            firmwareVersionUuid -> session.applyFirmwareVersion(text.trim())
            presetUuid -> if (value.size == 25) session.applyPreset(value)
            chainUuid -> session.applyChainState(value)
            audioUuid -> session.applyAudio(text)
            safeUuid -> if (value.isNotEmpty()) session.applySafe(value[0] != 0.toByte())
            scanResultsUuid -> ingestScan(text)
            else -> Unit
        }
    }

    private fun ingestScan(fragment: String) {
        // The scan list can arrive over several notifications; it is complete
        // once "--END--" has been received.
        if (fragment.isEmpty()) return
        scanBuffer += fragment

        if (!scanBuffer.contains("--END--")) {
            session.noteStatus("Ricevo reti...")
            return
        }
        scanTimeout?.let { main.removeCallbacks(it) }
        val lines = scanBuffer.replace("\r", "").split('\n')
        val error = lines.firstOrNull { it.startsWith("--ERROR--\t") }
        if (error != null) {
            session.onScanFinished(emptyList(), "Errore scansione: ${error.removePrefix("--ERROR--\t")}")
            scanBuffer = ""
            return
        }

        val networks = lines.mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed == "--END--") return@mapNotNull null
            val parts = trimmed.split('\t', limit = 2)
            if (parts.size == 2) parts[1].toIntOrNull()?.let { WifiNetwork(parts[0], it) } else null
        }
        session.onScanFinished(networks, if (networks.isEmpty()) "Nessuna rete trovata" else "Reti trovate")
        scanBuffer = ""
    }

    private fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
