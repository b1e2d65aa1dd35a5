/*
 * Base class for the app-level tests. Each test prepares the phone and its lamp through
 * preparePhone, launches MainActivity with ActivityScenario, and then drives the screen with
 * Compose test actions. launch must come before node, disc, tap or tapWidget, because these need
 * the started activity and the lamp it stored. Time moves only when a test moves it: settle and
 * idleUntil advance Compose's clock and the main looper together, so delayed presses and polls can
 * run. One firmware server serves the whole class.
 */
package com.jalroro.remote

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalroro.remote.stubs.EspeakTextToSpeech
import com.jalroro.remote.stubs.FirmwareServer
import com.jalroro.remote.stubs.LampPeripheral
import com.jalroro.remote.stubs.SERVED_FIRMWARE
import com.jalroro.remote.stubs.idleUntil as idleLooper
import com.jalroro.remote.stubs.preparePhone
import com.jalroro.remote.stubs.session
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app started as a user starts it, on the phone that the stand-ins make, with a lamp near. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EspeakTextToSpeech::class])
abstract class AppTest {
    /**
     * An empty rule, because the activity is started by ActivityScenario in launch rather than by
     * the rule; the rule still finds and drives the activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var lamp: LampPeripheral
    protected lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * preparePhone returns the lamp that is stored here, so tests can inspect what it received.
     * With connected set, launch fails unless the session becomes ready and a firmware offer
     * arrives within idleUntil's default ten seconds.
     */
    protected fun launch(connected: Boolean, lamp: LampPeripheral = LampPeripheral()) {
        this.lamp = preparePhone(lamp)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (connected) assertTrue(idleUntil { session.ready && session.firmwareOffer != null })
    }

    @After
    fun close() {
        // Tests that never call launch leave scenario unset, and this check keeps close from
        // throwing for them.
        if (::scenario.isInitialized) scenario.close()
    }

    protected fun node(text: String) = compose.onNodeWithText(text).performScrollTo()
    /**
     * Several nodes can share a description, so the first match is taken and then scrolled into
     * view.
     */
    protected fun disc(name: String) = compose.onAllNodesWithContentDescription(name).onFirst().performScrollTo()
    protected fun SemanticsNodeInteraction.tap() = performClick().also { settle() }
    /**
     * Five steps of 100 ms, 500 ms in all, applied to both Compose's clock and the main looper, so
     * work waiting on either one can run.
     */
    protected fun settle() = repeat(5) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** A tap on the placed widget's disc of [color], or with none on its base, run off the main thread as Glance runs it. */
    protected fun tapWidget(vararg color: String): Thread {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // single fails unless exactly one widget is placed, so placeWidget must be called first.
        val id = runBlocking { GlanceAppWidgetManager(context).getGlanceIds(JalroroWidget::class.java).single() }
        // The action runs on its own thread, so the test thread can keep idling the main looper
        // while the action waits. Each colour becomes a colorKey parameter, and with no colours
        // the parameters are empty. The returned thread lets a test see when the action has
        // finished.
        return thread { runBlocking { LampAction().onAction(context, id, actionParametersOf(*color.map { colorKey to it }.toTypedArray())) } }
    }

    /** Compose's clock (the press and poll delays) moves with the main looper's. */
    protected fun idleUntil(seconds: Int = 10, done: () -> Boolean) =
        idleLooper(seconds, { compose.mainClock.advanceTimeBy(100) }, done)

    /**
     * One server for the whole test class: it is started before the first test and closed after
     * the last.
     */
    companion object {
        private var server: FirmwareServer? = null

        @JvmStatic @BeforeClass
        fun serve() {
            server = FirmwareServer(SERVED_FIRMWARE)
        }

        @JvmStatic @AfterClass
        fun stop() {
            server?.close()
        }
    }
}
