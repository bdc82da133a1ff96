package app.doorstate

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/** Boots the store + server with the app, and keeps the mDNS name registered
 *  on the current network, dropping it when the network is lost. */
class App : Application() {
    lateinit var store: Store

    /**
     * One thread runs every create and close, so jmdns is only touched there and a lost-network
     * stop cannot interleave with a new registration.
     */
    private val mdns = Executors.newSingleThreadExecutor()
    private var multicastLock: WifiManager.MulticastLock? = null
    private var jmdns: JmDNS? = null

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        Server(store, assets).start()

        // DNS-SD over multicast, which Android drops unless this lock is held.
        multicastLock = getSystemService(WifiManager::class.java)
            .createMulticastLock("doorstate")
            .also { it.acquire() }

        val cm = getSystemService(ConnectivityManager::class.java)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Register once a site-local IPv4 address is known.
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                // With no site-local IPv4 yet, whatever is registered stays as it is.
                val ip = lp.linkAddresses.map { it.address }
                    .firstOrNull { it is Inet4Address && it.isSiteLocalAddress } ?: return
                mdns.execute {
                    // Link properties change often, so skip when this address is already
                    // registered.
                    if (ip == jmdns?.inetAddress) return@execute
                    // Close the old responder first so two never announce the name at once.
                    stop()
                    try {
                        jmdns = JmDNS.create(ip, "doorstate").also {
                            it.registerService(ServiceInfo.create("_http._tcp.local.", "DoorState", PORT, ""))
                        }
                        Log.i("DoorState", "mDNS up as doorstate.local on ${ip.hostAddress}")
                    } catch (e: Throwable) {
                        Log.w("DoorState", "mDNS failed", e)
                    }
                }
            }
            override fun onLost(network: Network) { mdns.execute { stop() } }
            private fun stop() { jmdns?.close(); jmdns = null }
        })
    }
}
