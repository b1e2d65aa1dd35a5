/*
 * Triggers a Glance redraw of every placed JalroroWidget instance so each one reflects the
 * current state.
 */
package com.jalroro.remote

import android.content.Context
import androidx.glance.appwidget.updateAll

/** Redraw all placed widget instances; a failed update is ignored. */
internal suspend fun refreshWidget(context: Context) {
    try {
        JalroroWidget().updateAll(context)
    } catch (e: Throwable) {
    }
}
