/*
 * Shows the Compose screen for the shared session from JalroroApp and ties that session to the
 * activity lifecycle. start() runs on every resume, and onBackground() runs on every pause before
 * the superclass pause.
 */
package com.jalroro.remote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            JalroroScreen(JalroroApp.session(this))
        }
    }

    override fun onResume() {
        super.onResume()
        JalroroApp.session(this).start()
    }

    override fun onPause() {
        JalroroApp.session(this).onBackground()
        super.onPause()
    }
}
