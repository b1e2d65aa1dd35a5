/*
 * Hands this Android app-widget receiver a new JalroroWidget for its rendering.
 */
package com.jalroro.remote

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class JalroroWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = JalroroWidget()
}
