/*
 * Defines the private address from which the firmware version text is fetched, and the session
 * that holds what the app knows of the lamp and carries out every action on it.
 */
package com.jalroro.remote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private const val FIRMWARE_NOTE_URL = "https://updates.example/firmware/version.txt"

// The system property that points the firmware note at another address (a local server).
private const val FIRMWARE_NOTE_URL_PROPERTY = "jalroro.firmwareNoteUrl"
private const val FIRMWARE_NOTE_MAX_AGE_MS = 6 * 60 * 60 * 1000L
private const val WIDGET_WAIT_MS = 15_000L

/**
 * What the app knows of the lamp, as Compose state, and every action on it. One per process
 * (see [JalroroApp]); [BleLink] reports back through the callbacks below.
 *
 * Lamp texts, beside setLed's "0,cmd,blink,1000,level": battery "percent,millivolts,charging,
 * chargeState,fault"; network "code,ssid" (0 none, 1 connecting, 2 connected, 3 failed); audio
 * state "volume,sound0..sound4,voiceMask,voicePartition,voiceMaxMs"; audio commands "volume:N",
 * "state:I:N", "play:N", "delete:S"; power "rest"; chain stop the single byte 0; the preset a mask
 * byte of the filled slots, then red, green, blue for each of the eight slots.
 */
class LampSession(private val context: Context) {
    val store = LampStore(context)
    private val link = BleLink(context, this)
    private val voice = VoiceListener(context) { guesses -> onVoice(guesses) }
    private val synth = PhraseSynth(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ---- Connection ----
    var status by mutableStateOf("")
    var ready by mutableStateOf(false)
    var outOfRange by mutableStateOf(false)
    /** Set when a command asked for the link (sendOrConnect). */
    var connectionRequested = false
    /** A Wi-Fi scan asked for while connecting; BleLink sends it once the link is ready. */
    var scanWhenReady = false

    // ---- Lamp ----
    /** Follows LampStore.lampToken, so the screen redraws on each saveLamp. */
    var lampToken by mutableStateOf(store.lampToken)
        private set
    var lightLevel by mutableStateOf(store.lightLevel)
        private set
    var slots by mutableStateOf(store.loadSlots())
        private set

    // ---- Wi-Fi, battery, identity ----
    var scanningNetworks by mutableStateOf(false)
    var networks by mutableStateOf(emptyList<WifiNetwork>())
        private set
    var network by mutableStateOf("")
        private set
    var battery by mutableStateOf(BatteryReading())
        private set
    var safeCharging by mutableStateOf(false)
        private set
    var lampName by mutableStateOf("")
        private set
    var serial by mutableStateOf("")
        private set
    var firmwareVersion by mutableStateOf("")
        private set
    var offeredFirmware by mutableStateOf<String?>(null)
    var firmwareNoteFetchedAt = 0L

    // ---- Pages, chain, voice, sounds ----
    @set:JvmName("assignConfigPage")
    var configPage by mutableStateOf(0)
    var chain by mutableStateOf(store.loadChains().firstOrNull() ?: ColorChain(name = "Catena"))
        private set
    var chainState by mutableStateOf<ChainState?>(null)
        private set
    var listening by mutableStateOf(false)
        private set
    var volume by mutableStateOf(0f)
        private set
    var stateSounds by mutableStateOf(List(soundStates.size) { 0 })
        private set
    var voiceMask by mutableStateOf(0)
        private set
    var voicePartition by mutableStateOf(false)
        private set
    var voiceMaxMs by mutableStateOf(0)
        private set
    var phrases by mutableStateOf(store.loadPhrases())
        private set
    var clipSlot by mutableStateOf<Int?>(null)
        private set
    var clipProgress by mutableStateOf(0f)
        private set
    var clipNote by mutableStateOf<String?>(null)
        private set
    private var clipWrites = 0
    private var clipDone = 0

    init {
        voice.onListening = { listening = it }
    }

    val chainsAvailable: Boolean get() = ready && link.hasChains
    val audioAvailable: Boolean get() = ready && link.hasAudio

    // ---- Life cycle ----

    fun start() {
        if (System.currentTimeMillis() - firmwareNoteFetchedAt > FIRMWARE_NOTE_MAX_AGE_MS) fetchFirmwareNote()
        link.startScan()
    }

    fun onBackground() {
        voice.stop()
        link.yield()
    }

    /** What scanning for and connecting to the lamp needs. */
    val blePermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasBlePermission(): Boolean = blePermissions.all { granted(it) }

    fun recordPermission(): Boolean = granted(Manifest.permission.RECORD_AUDIO)

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun noteStatus(text: String) {
        status = text
    }

    // ---- BleLink callbacks ----

    fun onReady(ok: Boolean) {
        if (ok) deliverConnected(this) else noteStatus("Questa scheda non è una lampada JalroRo")
    }

    fun onDropped() {
        ready = false
        outOfRange = true
        chainState = null
        noteStatus("Fuori portata")
    }

    fun onYielded() {
        ready = false
        noteStatus("Scollegato")
    }

    fun applyBattery(text: String) {
        val v = text.trim().split(',').map { it.trim().toIntOrNull() }
        battery = if (v.size >= 5 && v.all { it != null }) {
            BatteryReading(v[0], v[1], v[2] != 0, v[3], v[4]!!, valid = true)
        } else {
            BatteryReading()
        }
    }

    /** The charger's state 3 is a finished charge: the lamp is full, not paused by safe charging. */
    val chargerText: String
        get() = battery.let {
            chargerNotice(it.fault, safeCharging, it.chargeState == 3, it.percent, it.charging, it.valid)
        }

    fun applySafe(enabled: Boolean) {
        safeCharging = enabled
    }

    fun applyNetwork(text: String) {
        val code = text.substringBefore(',').trim()
        val ssid = text.substringAfter(',', "").trim()
        network = when (code) {
            "1" -> "Mi collego a $ssid…"
            "2" -> "Collegata a $ssid"
            "3" -> "Non riesco a collegarmi a $ssid"
            else -> "Nessuna rete"
        }
    }

    fun applyName(text: String) {
        lampName = text
    }

    fun applySerial(text: String) {
        serial = text
    }

    fun applyFirmwareVersion(text: String) {
        firmwareVersion = text
    }

    fun applyPreset(value: ByteArray) {
        // Slots changed here and not yet acknowledged win: flushPreset sends them.
        if (store.colorsDirty) return
        val mask = value[0].toInt()
        slots = List(colorSlotCount) { i ->
            if (mask and (1 shl i) == 0) null else SlotColor(
                red = unsignedByte(value, 1 + i * 3) / 255f,
                green = unsignedByte(value, 2 + i * 3) / 255f,
                blue = unsignedByte(value, 3 + i * 3) / 255f,
            )
        }
        store.saveSlots(slots)
    }

    fun flushPreset() {
        if (!store.colorsDirty) return
        val data = ByteArray(1 + colorSlotCount * 3)
        slots.forEachIndexed { i, slot ->
            if (slot == null) return@forEachIndexed
            data[0] = (data[0].toInt() or (1 shl i)).toByte()
            data[1 + i * 3] = channelByte(slot.red)
            data[2 + i * 3] = channelByte(slot.green)
            data[3 + i * 3] = channelByte(slot.blue)
        }
        link.writePreset(data)
    }

    fun ackPreset() {
        store.colorsDirty = false
    }

    fun applyChainState(value: ByteArray) {
        chainState = decodeChainState(value)
    }

    fun applyAudio(text: String) {
        val v = text.trim().split(',').map { it.trim().toIntOrNull() ?: 0 }
        if (v.size < 9) return
        volume = v[0].toFloat()
        stateSounds = v.subList(1, 6)
        voiceMask = v[6]
        voicePartition = v[7] != 0
        voiceMaxMs = v[8]
    }

    fun onScanStarted() {
        scanningNetworks = true
        networks = emptyList()
        noteStatus("Cerco reti…")
    }

    fun onScanFinished(found: List<WifiNetwork>, note: String) {
        scanningNetworks = false
        networks = found.sortedWith(RssiDescending())
        noteStatus(note)
    }

    fun onFirmwareApproved() = noteStatus("Aggiornamento approvato: la lampada lo scarica via Wi‑Fi")

    fun onFirmwareApproveFailed() = noteStatus("La lampada non ha accettato l'aggiornamento")

    fun onClipProgress() {
        clipDone++
        if (clipWrites > 0) clipProgress = (clipDone.toFloat() / clipWrites).coerceAtMost(1f)
    }

    fun onClipSaved() {
        clipSlot = null
        clipProgress = 1f
        clipNote = "Messaggio salvato sulla lampada"
    }

    fun onClipFailed() {
        clipSlot = null
        clipNote = "Invio del messaggio non riuscito"
    }

    // ---- Light ----

    private fun levelByte() = (lightLevel * 255 + 50) / 100

    /** Light a colour (a palette command or "#RRGGBB"), steady or blinking, at the current level. */
    fun light(command: String, blink: Boolean) {
        val level = levelByte()
        link.setLed(command, blink, level)
        if (!link.ready) return
        store.saveLamp(command != "spento", command, blink, level)
        lampSaved()
    }

    fun off() = light("spento", false)

    private fun lampSaved() {
        lampToken = store.lampToken
        scope.launch { refreshWidget(context) }
    }

    fun changeLightLevel(level: Int) {
        store.lightLevel = level
        lightLevel = store.lightLevel
    }

    /** Once the slider is let go, a lit lamp takes the new level. */
    fun commitLightLevel() {
        if (store.lampOn) light(store.lampColor, store.lampBlink)
    }

    // ---- Colour slots ----

    /** A tap: a filled slot lights its colour, an empty one takes the lamp's colour. */
    fun tapSlot(index: Int) {
        val slot = slots[index]
        if (slot != null) return light(slot.command, false)
        if (!store.lampOn) return noteStatus("Accendi prima un colore")
        val c = commandColor(store.lampColor)
        changeSlot(index, SlotColor(red = c.red, green = c.green, blue = c.blue))
    }

    fun clearSlot(index: Int) = changeSlot(index, null)

    private fun changeSlot(index: Int, slot: SlotColor?) {
        slots = slots.toMutableList().also { it[index] = slot }
        store.saveSlots(slots)
        store.colorsDirty = true
        flushPreset()
    }

    // ---- Wi-Fi ----

    fun scanNetworks() {
        if (link.ready) return link.scanNetworks()
        scanWhenReady = true
        link.startScan()
    }

    fun saveNetwork(ssid: String, password: String) = link.configure(ssid, password)

    fun forgetNetwork() = link.forgetNetwork()

    // ---- Power ----

    fun setSafe(enabled: Boolean) {
        safeCharging = enabled
        link.setSafe(enabled)
    }

    fun readPower() = link.readPower()

    fun rest() {
        if (!link.ready) return noteStatus("Collega prima JalroRo")
        link.writePower("rest")
        store.saveLamp(false, store.lampColor, false, store.lampLevel)
        lampSaved()
    }

    // ---- Firmware ----

    private fun fetchFirmwareNote() {
        firmwareNoteFetchedAt = System.currentTimeMillis()
        val url = System.getProperty(FIRMWARE_NOTE_URL_PROPERTY) ?: FIRMWARE_NOTE_URL
        scope.launch {
            val note = withContext(Dispatchers.IO) {
                runCatching { URL(url).readText().trim().ifEmpty { null } }.getOrNull()
            }
            applyFirmwareNote(note, this@LampSession)
        }
    }

    /** The fetched version, when the lamp runs another one. */
    val firmwareOffer: String?
        get() = offeredFirmware?.takeIf { firmwareVersion.isNotEmpty() && it != firmwareVersion }

    fun approveFirmware() {
        val version = firmwareOffer ?: return
        if (!link.approveFirmware(version)) onFirmwareApproveFailed()
    }

    // ---- Chain ----

    fun setConfigPage(page: Int) {
        configPage = page
    }

    fun updateChain(changed: ColorChain) {
        chain = changed
        store.saveChains(listOf(changed))
    }

    fun playChain() {
        if (!chain.playable) return noteStatus("La catena non ha passi da suonare")
        if (!link.writeChain(chainBytes(chain))) noteStatus("Collega prima JalroRo")
    }

    fun stopChain() {
        if (!link.writeChain(byteArrayOf(0))) noteStatus("Collega prima JalroRo")
    }

    fun refreshChain() = link.readChain()

    // ---- Voice ----

    fun listen() {
        if (listening) return voice.stop()
        if (!voice.available()) return noteStatus("Riconoscimento vocale non disponibile")
        voice.start()
    }

    private fun onVoice(guesses: List<String>) {
        when (val action = parseVoice(guesses)) {
            null -> noteStatus(voiceHelp)
            is VoiceAction.Light -> light(action.command, action.blink ?: false)
            VoiceAction.Off -> off()
            is VoiceAction.Blink -> if (store.lampOn) light(store.lampColor, action.on)
            VoiceAction.StartChain -> playChain()
            VoiceAction.StopChain -> stopChain()
        }
    }

    // ---- Sounds ----

    /** The built-in sounds, then each phrase that the lamp holds. */
    val soundChoices: List<LampSound>
        get() = builtInSounds + (0 until voiceSlotCount).filter { voiceMask and (1 shl it) != 0 }
            .map { LampSound(firstVoiceSound + it, phrases.getOrElse(it) { "" }.ifBlank { "Messaggio ${it + 1}" }) }

    fun soundLabel(number: Int): String = soundChoices.find { it.number == number }?.label ?: "Suono $number"

    private fun audio(command: String) {
        if (!link.audioCommand(command)) noteStatus("Collega prima JalroRo")
    }

    fun refreshAudio() = link.readAudio()

    fun changeVolume(value: Float) {
        volume = value
    }

    fun commitVolume() = audio("volume:${volume.roundToInt()}")

    fun setStateSound(index: Int, number: Int) {
        stateSounds = stateSounds.toMutableList().also { it[index] = number }
        audio("state:$index:$number")
    }

    fun playSound(number: Int) = audio("play:$number")

    fun changePhrase(slot: Int, text: String) {
        phrases = phrases.toMutableList().also { it[slot] = text }
        store.savePhrases(phrases)
    }

    fun previewPhrase(slot: Int) {
        scope.launch { synth.preview(phrases[slot]) }
    }

    fun sendPhrase(slot: Int) {
        if (clipSlot != null) return
        clipSlot = slot
        clipProgress = 0f
        clipDone = 0
        clipNote = "Preparo il messaggio…"
        scope.launch {
            val samples = synth.render(phrases[slot], voiceMaxMs * lampSampleRate / 1000)
            clipWrites = if (samples == null) 0 else link.uploadClip(slot, samples)
            if (clipWrites == 0) onClipFailed() else clipNote = "Invio alla lampada…"
        }
    }

    fun deletePhrase(slot: Int) {
        audio("delete:$slot")
        link.readAudio()
    }

    // ---- Widget ----

    /** Widget base tap: a lit lamp toggles its blink. Gives the LED command to send. */
    fun paintWidgetBlink(): String {
        if (!store.lampOn) return "spento"
        store.saveLamp(true, store.lampColor, !store.lampBlink, store.lampLevel)
        lampToken = store.lampToken
        return store.lampColor
    }

    /** Widget disc tap: the lamp takes that light, steady. Gives the LED command to send. */
    fun paintWidgetColor(colorId: String): String {
        val command = semaphoreLights.find { it.id == colorId }?.command ?: colorId
        store.saveLamp(true, command, false, levelByte())
        lampToken = store.lampToken
        return command
    }

    /** Widget taps reach the lamp once one is known. */
    val widgetSend: Boolean get() = store.peripheralAddress.isNotEmpty()

    /**
     * Send what the widget painted, opening the link if needed. On failure the lamp state from
     * before the tap is put back and the widget redrawn; a link opened here is released after.
     */
    suspend fun deliverPainted(command: String, snapOn: Boolean, snapColor: String, snapBlink: Boolean, snapLevel: Int) {
        val opened = !link.ready
        val ok = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                link.sendOrConnect(command, store.lampBlink, store.lampLevel, WIDGET_WAIT_MS) { resumeBleOk(cont, it) }
            }
        }
        if (!ok) {
            store.saveLamp(snapOn, snapColor, snapBlink, snapLevel)
            lampToken = store.lampToken
            refreshWidget(context)
        }
        if (opened) withContext(Dispatchers.Main) { link.release() }
    }
}
