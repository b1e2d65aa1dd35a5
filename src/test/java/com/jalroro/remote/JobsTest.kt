/*
 * End-to-end tests of the remote's features. Each one starts from a connected launch and acts as a
 * user would: tapping discs, buttons and sliders, speaking through the shadowed recognizer, or
 * tapping the placed widget. Each action is followed by idleUntil on what the lamp received or
 * what the session and store now hold. The LED strings the lamp records are compared whole, and
 * the tests show the meaning of some fields: the colour command is second, the blink flag is third
 * (0 steady, 1 blinking) and the level is last, 255 at full brightness.
 */
package com.jalroro.remote

import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.jalroro.remote.stubs.SERVED_FIRMWARE
import com.jalroro.remote.stubs.placeWidget
import com.jalroro.remote.stubs.session
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** One test for each of the remote's jobs, each from the app's start against the stand-ins, as a user acts. */
class JobsTest : AppTest() {
    /**
     * Every test here starts with the link ready and the firmware offer received.
     */
    @Before
    fun open() = launch(connected = true)

    @Test
    fun startShowsTheScreenAndPauseStopsListening() {
        compose.onNodeWithText("Luminosità").assertExists()
        // On-device recognition is made available so that Parla can start listening. Moving the
        // activity back to CREATED must then stop it.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        node("Parla").tap()
        assertTrue(session.listening)
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(session.listening)
    }

    @Test
    fun connectsRemembersTheLampAndReportsADrop() {
        compose.onNodeWithText("Connesso").assertExists()
        // Once connected, the lamp's address is stored. When the lamp goes away, the status reads
        // out of range and the link is no longer ready.
        assertEquals(lamp.address, session.store.peripheralAddress)
        lamp.goAway()
        assertTrue(idleUntil { session.status == "Fuori portata" })
        assertFalse(session.ready)
    }

    @Test
    fun tappingALightSendsItAndStoresIt() {
        disc("Giallo").tap()
        assertTrue(idleUntil { lamp.led == "0,giallo,0,1000,255" })
        assertEquals("giallo", session.store.lampColor)
        assertTrue(session.store.lampOn)
    }

    @Test
    fun doubleTapBlinksAndTheOffControlSwitchesOff() {
        // A double click on a palette disc sends the same colour with the blink field set to 1.
        // The off control then sends "spento" as the colour, and the store records the lamp as
        // off.
        disc("Verde").performTouchInput { doubleClick() }
        assertTrue(idleUntil { lamp.led == "0,verde,1,1000,255" })
        disc("Spento").tap()
        assertTrue(idleUntil { lamp.ledParts[1] == "spento" })
        assertFalse(session.store.lampOn)
    }

    @Test
    fun brightnessSetsTheLevelOfTheNextCommand() {
        // The brightness slider is the only node on this page with SetProgress. Setting 40 stores
        // 40, and the next command carries 102 as its level, which is 40% of 255.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        settle()
        assertEquals(40, session.store.lightLevel)
        disc("Rosso").tap()
        assertTrue(idleUntil { lamp.led == "0,rosso,0,1000,102" })
    }

    @Test
    fun slotsTakeTheLampColourLightAndClearThroughThePreset() {
        // Ciano's command is a hex colour. Tapping the first empty slot copies that colour there
        // and writes the preset to the lamp: byte 0 is a mask of filled slots (1 means only the
        // first), and bytes 1 to 3 hold that slot's red, green and blue. The filled slot then
        // relights its colour after an off, and a long press clears it on both the lamp and the
        // store.
        disc("Ciano").tap()
        assertTrue(idleUntil { lamp.ledParts.getOrNull(1) == "#1AC7DB" })
        disc("Colore libero 1").tap()
        assertTrue(idleUntil { lamp.preset[0] == 1.toByte() && !session.store.colorsDirty })
        assertEquals(listOf(0x1A, 0xC7, 0xDB), (1..3).map { lamp.preset[it].toInt() and 0xFF })
        disc("Spento").tap()
        disc("Colore 1").tap()
        assertTrue(idleUntil { lamp.led == "0,#1AC7DB,0,1000,255" })
        disc("Colore 1").performTouchInput { longClick() }
        assertTrue(idleUntil { lamp.preset[0] == 0.toByte() })
        assertEquals(null, session.store.loadSlots()[0])
    }

    @Test
    fun voiceLightsWhatIsSaidOrShowsHelp() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // Each call taps Parla to start a recognizer, then hands it the given guesses as
        // recognition results.
        fun say(vararg guesses: String) {
            node("Parla").tap()
            val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*guesses)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
            settle()
        }
        say("accendi il verde")
        assertTrue(idleUntil { lamp.led == "0,verde,0,1000,255" })
        say("buongiorno")
        // A phrase with no command sets voiceHelp as the status.
        assertEquals(voiceHelp, session.status)
    }

    @Test
    fun wifiScanPickSaveAndForget() {
        // The lamp reports three networks in this order. Picking one, typing a password and saving
        // makes the lamp receive that password and report the network as joined; forgetting
        // empties its ssid.
        node("Cerca reti").tap()
        assertTrue(idleUntil { session.networks.size == 3 })
        assertEquals(listOf("CasaRossi", "Ospiti", "Ufficio"), session.networks.map { it.ssid })
        node("CasaRossi").tap()
        compose.onNodeWithText("Password").performScrollTo().performTextInput("segreta123")
        node("Salva rete").tap()
        assertTrue(idleUntil { session.network == "Collegata a CasaRossi" })
        assertEquals("segreta123", lamp.password)
        node("Dimentica rete").tap()
        assertTrue(idleUntil { session.network == "Nessuna rete" && lamp.ssid.isEmpty() })
    }

    @Test
    fun batteryShowsAndSafeChargingPausesIt() {
        // The lamp starts at 92% and 4110 mV while charging. Switching safe charging on reaches
        // the lamp; after a refresh the battery no longer charges and the charger text shows the
        // pause notice.
        compose.onNodeWithText("Batteria 92% · 4,11 V · in carica").assertExists()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        settle()
        assertTrue(idleUntil { lamp.safe })
        node("Aggiorna batteria").tap()
        assertTrue(idleUntil { !session.battery.charging })
        compose.onNodeWithText("Ricarica sicura: in pausa intorno al 90%.").assertExists()
    }

    @Test
    fun identityAndTheOfferedFirmwareAreApproved() {
        // The serial and the firmware version are read from the lamp. The offered version is the
        // one the class's server serves, and approving sends that same version to the lamp.
        node("Seriale: JR-2024-0173").assertExists()
        node("Firmware: 1.4.0").assertExists()
        node("Disponibile la versione $SERVED_FIRMWARE").assertExists()
        node("Approva aggiornamento").tap()
        assertTrue(idleUntil { lamp.approvedFirmware == SERVED_FIRMWARE })
        assertTrue(session.status.startsWith("Aggiornamento approvato"))
    }

    @Test
    fun restPutsTheLampToRest() {
        disc("Rosso").tap()
        node("Metti a riposo").tap()
        assertTrue(idleUntil { lamp.resting })
    }

    @Test
    fun chainIsBuiltSavedPlayedPolledAndStopped() {
        // Two added steps are saved to the store at once, as one chain. Deleting the second leaves
        // one step. A fade of "1,5", with the Italian decimal comma, is kept as 15 tenths, and the
        // tenth palette colour replaces the step's colour. After a second step is added, moving it
        // up reverses the two ids. Starting sends exactly chainBytes of the chain, and the polled
        // state then shows step 1 of 2 until the chain is stopped.
        node("Catena di colori").tap()
        node("Aggiungi colore").tap()
        node("Aggiungi colore").tap()
        assertEquals(2, session.store.loadChains().single().steps.size)
        compose.onAllNodesWithText("🗑")[1].performClick()
        settle()
        assertEquals(1, session.chain.steps.size)
        compose.onAllNodesWithText("Transizione s").onFirst().performTextReplacement("1,5")
        assertEquals(15, session.chain.steps[0].fadeTenths)
        compose.onNodeWithContentDescription("Colore del passo").performClick()
        compose.onAllNodesWithContentDescription("Colore")[9].performClick()
        assertEquals(lampPalette[9].color, session.chain.steps[0].color)
        node("Aggiungi colore").tap()
        val ids = session.chain.steps.map { it.id }
        compose.onAllNodesWithText("▴")[1].performClick()
        assertEquals(ids.reversed(), session.chain.steps.map { it.id })
        node("Avvia catena").tap()
        assertTrue(idleUntil { lamp.chainRunning })
        assertTrue(lamp.chain!!.contentEquals(chainBytes(session.chain)))
        assertTrue(idleUntil { session.chainState?.active == true })
        compose.onNodeWithText("In corso: colore 1 di 2").assertExists()
        node("Ferma catena").tap()
        assertTrue(idleUntil { !lamp.chainRunning })
    }

    @Test
    fun soundsVolumeStateSoundPlayAndAPhraseEditedHeardSentPlayedAndDeleted() {
        // voiceMaxMs above zero shows that the lamp's voice limit was read when Suoni opened. The
        // slider sends volume 40, Doppio bip for Rosso sets the first state sound to 2, and the
        // first Riproduci plays sound 1. The first phrase is edited to Fermati, saved, spoken,
        // then sent, with up to 30 s allowed. The lamp must then hold lampSamples of the cached
        // phrase.wav, capped at voiceMaxMs × 8 samples, and voiceMask gains bit 0. The sixth
        // Riproduci plays sound 16, and Cancella removes the clip and clears the mask.
        node("Suoni").tap()
        assertTrue(idleUntil { session.voiceMaxMs > 0 })
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        assertTrue(idleUntil { lamp.volume == 40 })
        compose.onNodeWithText("Rosso").performScrollTo().performClick()
        compose.onNode(hasText("Doppio bip") and hasClickAction()).performClick()
        settle()
        assertTrue(idleUntil { lamp.stateSounds[0] == 2 })
        compose.onAllNodesWithText("Riproduci").onFirst().performScrollTo().performClick()
        assertTrue(idleUntil { lamp.played == listOf(1) })
        compose.onNodeWithText("Stop").performScrollTo().performTextReplacement("Fermati")
        assertEquals("Fermati", session.store.loadPhrases()[0])
        compose.onAllNodesWithContentDescription("Ascolta").onFirst().performClick()
        assertTrue(idleUntil { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == "Fermati" })
        compose.onAllNodesWithText("Invia").onFirst().performScrollTo().performClick()
        assertTrue(idleUntil(30) { session.clipNote == "Messaggio salvato sulla lampada" })
        val wav = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "phrase.wav")
        assertTrue(lamp.clips.getValue(0).contentEquals(lampSamples(wav.readBytes(), session.voiceMaxMs * 8)))
        assertTrue(idleUntil { session.voiceMask == 1 })
        compose.onAllNodesWithText("Riproduci")[5].performScrollTo().performClick()
        assertTrue(idleUntil { lamp.played == listOf(1, 16) })
        node("Cancella").tap()
        assertTrue(idleUntil { lamp.clips.isEmpty() && session.voiceMask == 0 })
    }

    @Test
    fun widgetTapsPaintSendAndRedraw() {
        // With the app in the background, a tap on a widget colour disc lights that colour steady.
        // A tap with no colour, on the widget's base, makes the lamp blink the same colour, and
        // the store records the blink.
        scenario.moveToState(Lifecycle.State.CREATED) // the user goes to the home screen
        placeWidget()
        tapWidget("verde")
        assertTrue(idleUntil { lamp.led == "0,verde,0,1000,255" })
        tapWidget()
        assertTrue(idleUntil { lamp.led == "0,verde,1,1000,255" })
        assertTrue(session.store.lampBlink)
    }
}
