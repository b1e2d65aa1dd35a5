/*
 * Creates and starts one LampSession when the process starts, and lets any Context reach it
 * through the application context.
 */
package com.jalroro.remote

import android.app.Application
import android.content.Context

/**
 * Process-level singleton: one [LampSession] for the whole app.
 */
class JalroroApp : Application() {
    /**
     * Reading this before onCreate has run throws, because it is lateinit.
     */
    lateinit var session: LampSession private set

    override fun onCreate() {
        super.onCreate()
        session = LampSession(this)
        session.start()
    }

    companion object {
        /**
         * The cast throws if the application context is not a JalroroApp.
         */
        fun session(context: Context): LampSession =
            (context.applicationContext as JalroroApp).session
    }
}
