/*
 * Defines the private address from which the firmware version text is fetched.
 */
package com.jalroro.remote

private const val FIRMWARE_NOTE_URL = "https://updates.example/firmware/version.txt"
