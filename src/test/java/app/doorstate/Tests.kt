package app.doorstate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import kotlin.concurrent.thread

// The start and the tests. Each Robolectric class runs the real App in a JVM of its own, as every
// App binds port 8080 for good.
private val app get() = RuntimeEnvironment.getApplication() as App

/** Hands the app's network callback this IPv4 address, as Android does. */
fun link(ip: String) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val lp = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24)) }
    shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(cm.activeNetwork!!, lp) }
}

/** The start, `mvn test -Dtest=Launcher`: the real App and its sign, under Robolectric, until stopped. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val ip = localIp()
        if (ip != null) link(ip)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val config = app.store.config
        println("DoorState control page: " + config.url(config.publicHost.ifEmpty { ip ?: "localhost" }))
        while (true) {
            // Runs the sign's redraws.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}

class ConfigTest {
    private fun config(token: String = "", host: String = "", states: String = state("A")) =
        """{"token": "$token", "publicHost": "$host", "states": [$states]}"""

    private fun state(label: String, bg: String = "#000000") = """{"label": "$label", "bg": "$bg", "fg": "#ffffff"}"""

    private fun refused(json: String) = assertThrows(IllegalArgumentException::class.java) { Config.parse(json) }.message

    @Test
    fun acceptsAndWritesTheFlagBack() {
        val c = Config.parse(config("abc_DEF-9", "door.example.org"))
        assertEquals("", c.state("A")!!.text)
        assertFalse(JSONObject(c.json).getBoolean("tabletControl"))
    }

    @Test
    fun refusesWithMessagesForHumans() {
        val a = state("A")
        for ((json, message) in listOf(
            config("with space") to "token: empty",
            config(host = "door:8080") to "publicHost: bare",
            config(states = "") to "states must not be empty",
            config(states = "$a," + state(" ")) to "states[1].label must",
            config(states = state("A", "#fff")) to "states[0]: bg/fg",
            config(states = "$a,$a") to "duplicate state label",
            """{"states": []}""" to "bad config: ",
            // 64 KB of UTF-8 in fewer characters.
            config(states = state("é".repeat(Config.MAX_BYTES / 2))) to "config larger than 64 KB",
        )) assertEquals(message, refused(json)!!.take(message.length))
    }
}

/** Boot, then every route over real HTTP, as the page uses them. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private fun call(path: String, body: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$PORT$path").openConnection() as HttpURLConnection
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode to (c.errorStream ?: c.inputStream).use { String(it.readBytes()) }
    }

    @Test
    fun bootsAndServesThePageStateAndConfig() {
        val lock = App::class.java.getDeclaredField("multicastLock").apply { isAccessible = true }.get(app)
        assertTrue((lock as WifiManager.MulticastLock).isHeld)
        val t = app.store.config.token
        assertEquals(403, call("/?t=wrong").first)
        assertTrue(call("/?t=$t").second.contains("<script>"))
        assertEquals(200, call("/icon-512.png").first)
        assertEquals(404, call("/nothing?t=$t").first)

        val version = JSONObject(call("/state?t=$t").second).getLong("version")
        val waiting = Executors.newSingleThreadExecutor().submit<String> { call("/state?t=$t&v=$version").second }
        Thread.sleep(500)
        assertFalse(waiting.isDone)
        assertEquals(400 to "unknown state: GONE", call("/state?t=$t", "GONE"))
        assertEquals(200, call("/state?t=$t", "FREE").first)
        assertEquals("FREE", JSONObject(waiting.get(5, TimeUnit.SECONDS)).getString("state"))

        assertEquals(400 to "states must not be empty", call("/config?t=$t", """{"token": "", "states": []}"""))
        // An empty token opens every route.
        assertEquals(200, call("/config?t=$t", app.store.config.json.replace(t, "")).first)
        assertEquals(200 to app.store.config.json, call("/config"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun firstRunKeepsADefaultAndReplacesABrokenOne() {
        val token = app.store.config.token
        assertTrue(token.matches(Regex("[a-km-np-z2-9]{12}")))
        assertEquals(token, Store(app).config.token)

        // A stored state that the config no longer has falls back to the first.
        app.store.state = "FREE"
        app.store.config = Config.parse("""{"token": "", "states": [{"label": "A", "bg": "#000000", "fg": "#ffffff"}]}""")
        assertEquals("A", app.store.current.label)

        app.getSharedPreferences("doorstate", Context.MODE_PRIVATE).edit().putString("config", "{").commit()
        val fresh = Store(app).config
        assertNotEquals(token, fresh.token)
        assertEquals("ON AIR", fresh.states[0].label)
    }
}

/** In .ci/run's namespace, which has 10.77.0.1 and 10.77.0.2. */
@RunWith(RobolectricTestRunner::class)
class MdnsTest {
    @Test
    fun announcesOnTheSiteLocalAddressAndDropsItWhenLost() {
        JmDNS.create(InetAddress.getByName("10.77.0.1"), "client").use { client ->
            fun found() = client.list("_http._tcp.local.", 500).filter { it.name == "DoorState" && it.port == PORT }
            fun await(check: () -> Boolean) = assertTrue((1..60).any { check() || false.also { Thread.sleep(500) } })
            link("10.77.0.1")
            await { found().any { "10.77.0.1" in it.hostAddresses } }
            // A new address replaces the old registration.
            link("10.77.0.2")
            await { found().any { it.hostAddresses.contentEquals(arrayOf("10.77.0.2")) } }

            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
            await { found().isEmpty() }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheStateRedrawsAndTapsOnlyWithTabletControl() {
        val store = app.store
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sign = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        fun shown() = (0..2).map { (sign.getChildAt(it) as TextView).text.toString() }
        val config = store.config
        assertEquals(listOf("ON AIR", "Do not enter", config.url(localIp()!!)), shown())
        assertEquals(Color.parseColor("#d00000"), (sign.background as ColorDrawable).color)
        assertEquals(Color.WHITE, (sign.getChildAt(0) as TextView).currentTextColor)

        // The server sets the state off the UI thread.
        thread { store.state = "FREE" }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("FREE", shown()[0])
        sign.performClick()
        assertEquals("FREE", store.state)

        store.config = Config.parse(config.json.replace("\"\"", "\"door.local\"").replace("false", "true"))
        sign.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ON AIR", "Do not enter", config.url("door.local")), shown())
    }
}
