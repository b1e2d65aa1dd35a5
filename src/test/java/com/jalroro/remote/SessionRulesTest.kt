/*
 * Edge cases of the session, the link and the store, driven through the app and the widget. They
 * cover a failed widget send, a widget that opens the link on its own, the lamp's slot preset on
 * connect, slots changed while the lamp is away, a scan queued while connecting, a scan error, and
 * LampStore's padding and fallbacks. Each test calls launch or preparePhone itself, because each
 * needs a lamp prepared differently.
 */
package com.jalroro.remote

import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.jalroro.remote.stubs.LampPeripheral
import com.jalroro.remote.stubs.placeWidget
import com.jalroro.remote.stubs.preparePhone
import com.jalroro.remote.stubs.session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The session's and the link's own branches, and the store's fallbacks. */
class SessionRulesTest : AppTest() {
    @Test
    fun aFailedWidgetSendPutsTheSnapshotBack() {
        launch(connected = true)
        disc("Giallo").tap()
        assertTrue(idleUntil { lamp.led == "0,giallo,0,1000,255" })
        lamp.goAway()
        assertTrue(idleUntil { !session.ready })
        scenario.moveToState(Lifecycle.State.CREATED) // the user goes to the home screen
        placeWidget()
        val tap = tapWidget("rosso")
        assertTrue(idleUntil { session.store.lampColor == "rosso" })
        assertTrue(idleUntil(20) { !tap.isAlive })
        assertEquals("giallo", session.store.lampColor)
        assertEquals("0,giallo,0,1000,255", lamp.led)
    }

    @Test
    fun aWidgetTapOpensTheLinkItNeedsAndReleasesIt() {
        // The app is not opened: the widget alone wakes it, with the lamp known from an earlier visit.
        val lamp = preparePhone()
        // The stored address is how the widget finds the lamp. After sending, the session lets the
        // link go, so the status reads Scollegato and the session is not ready.
        session.store.peripheralAddress = lamp.address
        placeWidget()
        tapWidget("verde")
        assertTrue(idleUntil { lamp.led == "0,verde,0,1000,255" })
        assertTrue(idleUntil { session.status == "Scollegato" })
        assertFalse(session.ready)
    }

    @Test
    fun theLampsPresetFillsTheSlotsOnConnect() {
        // A 25-byte preset: one mask byte, then three bytes for each of eight slots. Mask 0b100
        // marks only the third slot, whose bytes 7 to 9 are FF, 00 and 33; connecting copies that
        // slot into the session and the store.
        val preset = ByteArray(25).also { it[0] = 0b100; it[7] = 255.toByte(); it[9] = 51 }
        launch(connected = true, lamp = LampPeripheral().apply { this.preset = preset })
        assertEquals(listOf(null, null, "#FF0033"), session.slots.take(3).map { it?.command })
        assertEquals("#FF0033", session.store.loadSlots()[2]?.command)
    }

    @Test
    fun slotsChangedAwayFromTheLampWinAndReachItOnConnect() {
        // The away lamp holds a preset of all 9s, whose mask 0b1001 would fill slots 1 and 4.
        // Tapping the first empty slot while disconnected saves the lit yellow there and marks the
        // colours dirty. On reconnect the local slots are written to the lamp (mask 1) rather than
        // read from it, so slot 4 stays empty.
        launch(connected = false, lamp = LampPeripheral().apply { goAway(); preset = ByteArray(25) { 9 } })
        session.store.saveLamp(true, "giallo", false, 255) // lit on an earlier visit
        disc("Colore libero 1").tap()
        assertTrue(session.store.colorsDirty)
        lamp.comeBack()
        assertTrue(idleUntil { !session.store.colorsDirty })
        assertEquals(1.toByte(), lamp.preset[0])
        assertEquals(null, session.slots[3])
    }

    @Test
    fun aScanAskedForWhileConnectingGoesOutOnReady() {
        launch(connected = false, lamp = LampPeripheral().apply { goAway() })
        // A scan tapped while still connecting is only flagged in scanWhenReady; once the lamp
        // returns, the scan runs and the flag is cleared.
        assertTrue(idleUntil { session.status == "Connessione…" })
        node("Cerca reti").tap()
        assertTrue(session.scanWhenReady)
        lamp.comeBack()
        assertTrue(idleUntil { session.networks.size == 3 })
        assertFalse(session.scanWhenReady)
    }

    @Test
    fun aScanErrorIsReportedWithItsReason() {
        launch(connected = true)
        // The lamp's scan error reason is added to the status text, and no networks are kept.
        lamp.scanError = "radio spenta"
        node("Cerca reti").tap()
        assertTrue(idleUntil { session.status == "Errore scansione: radio spenta" })
        assertTrue(session.networks.isEmpty())
    }

    @Test
    fun storePadsSlotsAndFallsBackOnCorruptJson() {
        // Slots are padded with nulls to eight, and phrases with empty strings to five. Broken or
        // wrong-shaped JSON written straight into the jalroro preferences makes each loader fall
        // back to all-null slots, no chains and defaultPhrases. commit writes synchronously, so
        // the loads that follow see the new values.
        val store = LampStore(ApplicationProvider.getApplicationContext())
        val third = SlotColor("c", 0.5f, 0f, 1f)
        store.saveSlots(listOf(null, null, third))
        assertEquals(List(8) { if (it == 2) third else null }, store.loadSlots())
        store.savePhrases(listOf("Uno", "Due"))
        assertEquals(listOf("Uno", "Due", "", "", ""), store.loadPhrases())
        val prefs = ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("jalroro", 0)
        prefs.edit().putString("slots", "{").putString("chains", "[1]").putString("phrases", "nope").commit()
        assertEquals(List(8) { null }, store.loadSlots())
        assertEquals(emptyList<ColorChain>(), store.loadChains())
        assertEquals(defaultPhrases, store.loadPhrases())
    }
}
