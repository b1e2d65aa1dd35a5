/*
 * Orders Wi-Fi networks so higher RSSI comes first, for example -40 before -70.
 */
package com.jalroro.remote

/** Strongest signal first. */
internal class RssiDescending : Comparator<WifiNetwork> {
    override fun compare(a: WifiNetwork, b: WifiNetwork) = b.rssi.compareTo(a.rssi)
}
