/*
 * Keeps the remote's lamp state and user content in one private SharedPreferences file. Simple
 * values are stored under their own keys and read through property getters. Color slots, chains
 * and phrases are each stored as a JSON array under a single key. Every write uses apply(), so it
 * is queued rather than finished when the call returns. Loaders treat missing or corrupt JSON as
 * defaults (eight empty slots, no chains, defaultPhrases) instead of throwing.
 */
package com.jalroro.remote

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Persists lamp state, color slots, color chains and phrases. */
class LampStore(context: Context) {
    private val prefs = context.getSharedPreferences("jalroro", Context.MODE_PRIVATE)

    /** Light level, kept within 0..100. */
    var lightLevel: Int
        get() = prefs.getInt("lightLevel", 100)
        set(value) { prefs.edit().putInt("lightLevel", value.coerceIn(0, 100)).apply() }

    // ── Lamp appearance ──
    val lampOn: Boolean get() = prefs.getBoolean("lampOn", false)
    // Incremented on every saveLamp
    val lampToken: Int get() = prefs.getInt("lampToken", 0)
    /**
     * A missing color reads as an empty string, and the elvis operator also turns a stored null
     * into an empty string.
     */
    val lampColor: String get() = prefs.getString("lampColor", "") ?: ""
    val lampBlink: Boolean get() = prefs.getBoolean("lampBlink", false)
    /**
     * The level is clamped on read as well as on write, so the getter always returns 0..255 even
     * if the stored int is out of range.
     */
    val lampLevel: Int get() = prefs.getInt("lampLevel", 255).coerceIn(0, 255)

    /** Address of the paired lamp; empty = none. */
    var peripheralAddress: String
        get() = prefs.getString("peripheral", "") ?: ""
        set(value) { prefs.edit().putString("peripheral", value).apply() }

    /** Flag marking changed colors. */
    var colorsDirty: Boolean
        get() = prefs.getBoolean("colorsDirty", false)
        set(value) { prefs.edit().putBoolean("colorsDirty", value).apply() }

    /**
     * All appearance fields go into one editor so they are stored together, and lampToken is
     * bumped from its stored value, so 4 becomes 5. A level of 300 is stored as 255.
     */
    fun saveLamp(on: Boolean, color: String, blink: Boolean, level: Int) {
        prefs.edit()
            .putBoolean("lampOn", on)
            .putString("lampColor", color)
            .putBoolean("lampBlink", blink)
            .putInt("lampLevel", level.coerceIn(0, 255))
            .putInt("lampToken", lampToken + 1)
            .apply()
    }

    // ── Custom color slots (8) ──
    fun loadSlots(): List<SlotColor?> = prefs.getString("slots", null)?.let { decodeSlots(it) }
        ?: List(colorSlotCount) { null }

    /**
     * Always stores exactly eight entries, because encodeSlots pads or truncates the list.
     */
    fun saveSlots(slots: List<SlotColor?>) {
        prefs.edit().putString("slots", encodeSlots(slots)).apply()
    }

    private fun encodeSlots(slots: List<SlotColor?>): String {
        val arr = JSONArray()
        // padded() drops entries past the eighth and fills a short list with nulls, so index i
        // always maps to slot i.
        for (slot in slots.padded()) {
            // Empty slots become JSON null so that later slots keep their positions.
            if (slot == null) arr.put(JSONObject.NULL) else arr.put(JSONObject().apply {
                put("id", slot.id)
                // Channels are written as doubles to match the optDouble reads in decodeSlots.
                put("r", slot.red.toDouble()); put("g", slot.green.toDouble()); put("b", slot.blue.toDouble())
            })
        }
        return arr.toString()
    }

    /**
     * Any parse failure, such as a value that is not an array or an entry that is not an object,
     * yields eight empty slots.
     */
    private fun decodeSlots(raw: String): List<SlotColor?> = try {
        val arr = JSONArray(raw); val out = MutableList<SlotColor?>(colorSlotCount) { null }
        // Entries past the eighth are ignored, and slots missing at the end stay null.
        for (i in 0 until minOf(arr.length(), colorSlotCount)) {
            if (arr.isNull(i)) continue
            val o = arr.getJSONObject(i)
            // A slot stored without an id gets a fresh random UUID, so its id changes on each load
            // until it is saved again.
            out[i] = SlotColor(o.optString("id", UUID.randomUUID().toString()),
                o.optDouble("r", 0.0).toFloat(), o.optDouble("g", 0.0).toFloat(), o.optDouble("b", 0.0).toFloat())
        }
        out
    } catch (e: Exception) { List(colorSlotCount) { null } }

    private fun List<SlotColor?>.padded(): List<SlotColor?> {
        val l = take(colorSlotCount).toMutableList(); while (l.size < colorSlotCount) l.add(null); return l
    }

    // ── Custom color chains ──
    fun loadChains(): List<ColorChain> {
        // No saved chains gives an empty list, the same result as unreadable JSON.
        val raw = prefs.getString("chains", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw); val out = mutableListOf<ColorChain>()
            for (i in 0 until arr.length()) {
                // A chain without a steps array loads with no steps.
                val o = arr.getJSONObject(i); val steps = o.optJSONArray("steps") ?: JSONArray()
                out.add(ColorChain(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.optString("name", ""),
                    loop = o.optBoolean("loop", true),
                    steps = (0 until steps.length()).map { j ->
                        val s = steps.getJSONObject(j)
                        // Missing step fields default to fade 10, hold 30 and sound 0.
                        ChainStep(s.optString("id", UUID.randomUUID().toString()),
                            s.optDouble("r", 0.0).toFloat(), s.optDouble("g", 0.0).toFloat(), s.optDouble("b", 0.0).toFloat(),
                            s.optInt("fade", 10), s.optInt("hold", 30), s.optInt("sound", 0))
                    }
                ))
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Replaces the whole stored chain list, using the same keys that loadChains reads.
     */
    fun saveChains(chains: List<ColorChain>) {
        val arr = JSONArray()
        for (c in chains) arr.put(JSONObject().apply {
            put("id", c.id); put("name", c.name); put("loop", c.loop)
            put("steps", JSONArray().apply {
                for (s in c.steps) put(JSONObject().apply {
                    put("id", s.id); put("r", s.red.toDouble()); put("g", s.green.toDouble()); put("b", s.blue.toDouble())
                    put("fade", s.fadeTenths); put("hold", s.holdTenths); put("sound", s.sound)
                })
            })
        })
        prefs.edit().putString("chains", arr.toString()).apply()
    }

    // ── Phrases (5) ──
    fun loadPhrases(): List<String> = prefs.getString("phrases", null)?.let {
        // Always returns exactly five phrases: a short array is padded with empty strings and
        // extra entries are ignored. Unparseable JSON falls back to defaultPhrases.
        try { val arr = JSONArray(it); (0 until voiceSlotCount).map { i -> if (i < arr.length()) arr.optString(i, "") else "" } }
        catch (e: Exception) { defaultPhrases }
    } ?: defaultPhrases
    fun savePhrases(phrases: List<String>) {
        // Only the first five phrases are saved; a shorter list is stored as it is and padded on
        // load.
        prefs.edit().putString("phrases", JSONArray().apply { for (p in phrases.take(voiceSlotCount)) put(p) }.toString()).apply()
    }

}
