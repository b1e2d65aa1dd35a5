package com.jalroro.remote

// Una rete vista scansionando l'ambiente: il nome e la potenza alla
// quale si sente.
data class WifiNetwork(val ssid: String, val rssi: Int)
