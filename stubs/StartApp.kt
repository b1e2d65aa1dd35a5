/*
 * The start, the host's part: the phone is Robolectric. It starts the firmware server stand-in,
 * lets JalroroApp start, puts the stand-in lamp in range with Bluetooth on and the permissions
 * granted, opens MainActivity as a user would, lets it connect, prints the screen's texts and saves
 * a screenshot; then it places the widget on the home screen and saves it too.
 * Run: mvn -B -ntp test-compile exec:exec@start (the PNGs go to target/).
 */
package com.jalroro.remote.stubs

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.updateAll
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalroro.remote.JalroroApp
import com.jalroro.remote.JalroroWidget
import com.jalroro.remote.JalroroWidgetReceiver
import com.jalroro.remote.LampSession
import com.jalroro.remote.MainActivity
import com.jalroro.remote.R
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The newest firmware that the update server stand-in offers. */
const val SERVED_FIRMWARE = "1.5.0"

fun main() {
    FirmwareServer(SERVED_FIRMWARE).use {
        val result = JUnitCore().run(StartApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

private val widgetInfo: AppWidgetProviderInfo
    get() = AppWidgetProviderInfo().apply {
        val app = ApplicationProvider.getApplicationContext<Application>()
        provider = ComponentName(app, JalroroWidgetReceiver::class.java)
        initialLayout = R.layout.widget_loading
        minWidth = 120
        minHeight = 280
    }

/**
 * Bluetooth on, its permissions and the microphone's granted, the lamp in range, the app's widget
 * offered by the home screen: the phone as a user has it.
 */
fun preparePhone(lamp: LampPeripheral = LampPeripheral()): LampPeripheral {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(widgetInfo)
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
    )
    lamp.install(app)
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return lamp
}

val session: LampSession get() = JalroroApp.session(ApplicationProvider.getApplicationContext())

/**
 * Runs the main looper, 100 ms of its clock at a time with [tick] before each step, and lets real
 * time pass for background work, until [done] holds or [seconds] of real time have gone.
 */
fun idleUntil(seconds: Int = 10, tick: () -> Unit = {}, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        tick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** Like a launcher, the home screen gives each widget that it places a new id. */
private var lastWidgetId = 0

/** Places the widget on the home screen and gives its view once Glance has drawn it. */
fun placeWidget(): View {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = ++lastWidgetId
    widgets.bindAppWidgetId(id, widgetInfo.provider)
    runBlocking { JalroroWidget().updateAll(app) }
    idleUntil {
        val found = ArrayList<View>()
        widgets.getViewFor(id)?.findViewsWithText(found, "Lampeggio", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.isNotEmpty()
    }
    return widgets.getViewFor(id)
}

private fun View.savePng(name: String, width: Int = 0, height: Int = 0) {
    if (width > 0) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }
    val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    val file = File("target", name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Saved ${file.absolutePath}")
}

private fun texts(node: SemanticsNode): List<String> =
    listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null },
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
    ) + node.children.flatMap { texts(it) }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EspeakTextToSpeech::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        preparePhone()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            idleUntil { session.ready && session.firmwareOffer != null }
            compose.waitForIdle()
            println("Status: ${session.status}")
            println("--- Screen ---")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            scenario.onActivity { it.window.decorView.savePng("jalroro-screen.png") }
        }
        placeWidget().savePng("jalroro-widget.png", 240, 400)
    }
}
