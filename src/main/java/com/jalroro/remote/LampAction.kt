/*
 * Handles widget taps. It saves the lamp state from before the tap and applies the new colour or
 * blink through the session. Then it redraws every widget and, only when widgetSend is true, sends
 * the change along with the saved state.
 */
package com.jalroro.remote

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll

/**
 * Tap su un cerchio colore: applica quel colore. Tap sulla base: lampeggio.
 */
class LampAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val s = JalroroApp.session(context)
        // Stato prima del tap, passato all'invio
        val snapOn = s.store.lampOn
        val snapColor = s.store.lampColor
        val snapBlink = s.store.lampBlink
        val snapLevel = s.store.lampLevel
        val colorId = parameters[colorKey]
        // A null colorKey means the tap came from the base.
        val auto = if (colorId != null) s.paintWidgetColor(colorId) else s.paintWidgetBlink()
        val send = s.widgetSend // letto prima di aggiornare il widget
        // The redraw happens before the send, so the widget updates even when nothing is
        // delivered.
        JalroroWidget().updateAll(context) // feedback istantaneo sul widget
        if (!send) return // nessun invio
        s.deliverPainted(auto, snapOn, snapColor, snapBlink, snapLevel)
    }
}
