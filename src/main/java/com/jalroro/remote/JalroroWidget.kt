/*
 * Draws the traffic-light widget from the lamp state held in a LampStore. The housing image sits
 * behind a column of colour discs, one per entry in semaphoreLights, and a base image sits below
 * it. A disc is drawn lit only when the lamp is on and its id matches the stored colour, and it
 * blinks only if it is also lit. Tapping a disc runs LampAction with that disc's id under
 * colorKey. Tapping the base runs LampAction with no parameters. LampAction changes the state and
 * then asks for this content to be redrawn.
 */
package com.jalroro.remote

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider

/**
 * Widget del semaforo: la scatola con i cerchi colore sovrapposti e, sotto,
 * la base che attiva il lampeggio.
 */
class JalroroWidget : GlanceAppWidget() {

    /**
     * The LampStore is created once per call, and its lamp fields are read while the content is
     * being built, so a redraw shows the stored values of that moment.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val store = LampStore(context)
        // Every bitmap helper gets this density, while the layout itself is sized in dp.
        val density = context.resources.displayMetrics.density
        provideContent {
            // The transparent full-size box centres the whole light inside the widget area.
            Box(
                modifier = GlanceModifier.fillMaxSize().background(ColorProvider(Color.Transparent)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Immagine della scatola, dimensionata in dp
                    val hb = housingBitmap(density)
                    // This box is exactly the size of the housing bitmap, so the centred disc
                    // column is placed over the middle of the image.
                    Box(
                        modifier = GlanceModifier.width(hb.dpWidth.dp).height(hb.dpHeight.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // In a Box, children drawn later sit on top, so the image comes first and
                        // the discs are stacked over it.
                        Image(provider = ImageProvider(hb.bitmap), contentDescription = null)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // If the lamp is off, no disc is lit. If it is on with colour "rosso",
                            // only the disc whose id is "rosso" is lit.
                            semaphoreLights.forEach { c ->
                                val lit = store.lampOn && store.lampColor == c.id
                                // Each disc passes its own id under colorKey, which sends
                                // LampAction down its colour branch.
                                Image(
                                    provider = ImageProvider(
                                        discBitmap(
                                            density, c.color.toArgb(), lit, lit && store.lampBlink
                                        )
                                    ),
                                    contentDescription = c.name,
                                    modifier = GlanceModifier.size(28.dp).clickable(
                                        actionRunCallback<LampAction>(
                                            actionParametersOf(colorKey to c.id)
                                        )
                                    ),
                                )
                                // Every disc except the one with id "verde" is followed by a 4 dp
                                // gap.
                                if (c.id != "verde") Spacer(modifier = GlanceModifier.height(4.dp))
                            }
                        }
                    }
                    Spacer(modifier = GlanceModifier.height(2.dp))
                    // The empty parameters leave colorKey unset, so LampAction takes the blink
                    // branch.
                    Image(
                        provider = ImageProvider(baseBitmap(density)),
                        contentDescription = "Lampeggio",
                        modifier = GlanceModifier.size(36.dp, 22.dp)
                            .clickable(actionRunCallback<LampAction>(actionParametersOf())),
                    )
                }
            }
        }
    }
}
