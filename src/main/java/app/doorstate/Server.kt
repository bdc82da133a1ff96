package app.doorstate

import android.content.res.AssetManager
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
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

/** The control page, its icons and the JSON routes; all but the icons need the token. */
class Server(private val store: Store, private val assets: AssetManager) : NanoHTTPD(PORT) {

    override fun serve(session: IHTTPSession): Response {
        // Browsers fetch icons without the page's query.
        if (session.uri in ICONS) return newChunkedResponse(Status.OK, "image/png", assets.open(session.uri.substring(1)))
        val token = store.config.token
        if (token.isNotEmpty() && session.parms["t"] != token) return text(Status.FORBIDDEN, "forbidden")
        return try {
            when ("${session.method} ${session.uri}") {
                "GET /" -> newChunkedResponse(Status.OK, MIME_HTML, assets.open("index.html"))
                "GET /state" -> {
                    // Long-poll: wait until the store moves past the version the page has seen.
                    session.parms["v"]?.toLongOrNull()?.let { store.awaitChange(it, 25_000) }
                    json(state())
                }
                "POST /state" -> {
                    store.state = body(session)
                    json(state())
                }
                "GET /config" -> json(store.config.json)
                "POST /config" -> {
                    store.config = Config.parse(body(session))
                    json(store.config.json)
                }
                else -> text(Status.NOT_FOUND, "not found")
            }
        } catch (e: IllegalArgumentException) {
            text(Status.BAD_REQUEST, e.message)
        }
    }

    private fun state() = JSONObject()
        .put("version", store.version)
        .put("state", store.current.label)
        .put("states", JSONArray(store.config.states.map {
            JSONObject().put("label", it.label).put("text", it.text).put("bg", it.bg).put("fg", it.fg)
        }))
        .toString()

    private fun json(s: String) = newFixedLengthResponse(Status.OK, "application/json", s)

    private fun text(status: Status, s: String?) = newFixedLengthResponse(status, MIME_PLAINTEXT, s)

    /** The raw body, whatever its content type says. */
    private fun body(session: IHTTPSession) = String(ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        .also { DataInputStream(session.inputStream).readFully(it) }, Charsets.UTF_8)
}
