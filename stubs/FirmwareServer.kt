/*
 * Stand-in for the firmware update server: a small HTTP server on this machine that gives the
 * newest firmware version as text, and points the app at itself through the system property
 * "jalroro.firmwareNoteUrl" that LampSession reads beside FIRMWARE_NOTE_URL.
 */
package com.jalroro.remote.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class FirmwareServer(var version: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/firmware/version.txt") { exchange ->
            val body = version.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/firmware/version.txt"

    init {
        System.setProperty("jalroro.firmwareNoteUrl", url)
    }

    override fun close() = server.stop(0)
}
