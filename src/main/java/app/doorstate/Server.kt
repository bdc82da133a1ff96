package app.doorstate

import java.net.Inet4Address
import java.net.NetworkInterface

const val PORT = 8080

/** Icon resource paths. */
val ICONS = setOf("/icon-192.png", "/icon-512.png", "/apple-touch-icon.png", "/favicon.png")

/** The site-local IPv4 address to advertise, or null if not on any network. */
fun localIp(): String? = runCatching {
    // A missing interface list or a SocketException yields null rather than failing the caller.
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        ?.hostAddress
}.getOrNull()
