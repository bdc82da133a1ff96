package app.doorstate

import org.json.JSONException
import org.json.JSONObject

/** The one thing an operator writes. Validated by [parse]. */
class Config(
    val token: String,
    val publicHost: String,
    val tabletControl: Boolean,
    val states: List<StateDef>,
    val json: String,
) {
    /** "/" for open access, else "/?t=...". */
    val path: String
        get() = "/" + (if (token.isEmpty()) "" else "?t=$token")

    /**
     * Null when no state has this label.
     */
    fun state(label: String) = states.find { it.label == label }

    fun url(host: String) = "http://$host:$PORT$path"

    companion object {
        const val MAX_BYTES = 64 * 1024

        private val HEX = Regex("#[0-9a-fA-F]{6}")

        /**
         * The token goes into the JSON unescaped; the characters parse accepts need no escaping.
         */
        fun default(token: String) = """
            {
              "token": "$token",
              "publicHost": "",
              "tabletControl": false,
              "states": [
                {"label": "ON AIR",        "text": "Do not enter",  "bg": "#d00000", "fg": "#ffffff"},
                {"label": "STARTING SOON", "text": "Enter quietly", "bg": "#f5b400", "fg": "#000000"},
                {"label": "FREE",          "text": "Come in",       "bg": "#1fa33a", "fg": "#ffffff"}
              ]
            }
        """.trimIndent()

        /** Throws IllegalArgumentException with a message safe to show a human. */
        fun parse(json: String): Config = try {
            // Checked before parsing, on the encoded bytes.
            require(json.toByteArray().size <= MAX_BYTES) { "config larger than 64 KB" }
            val o = JSONObject(json)
            val token = o.getString("token")
            // Empty means open access; a non-empty token must be characters
            // a human can type into a URL.
            require(token.isEmpty() || token.matches(Regex("[A-Za-z0-9_-]{8,}"))) {
                "token: empty (open access) or at least 8 of A-Z a-z 0-9 _ -"
            }
            val publicHost = o.optString("publicHost", "")
            // Empty is allowed, and with no colon or slash accepted, no port or scheme fits.
            require(publicHost.matches(Regex("[A-Za-z0-9.-]*"))) {
                "publicHost: bare hostname or IP, no scheme or port"
            }
            val arr = o.getJSONArray("states")
            require(arr.length() > 0) { "states must not be empty" }
            val states = (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                val label = s.getString("label")
                require(label.isNotBlank()) { "states[$i].label must not be blank" }
                val bg = s.getString("bg")
                val fg = s.getString("fg")
                // Exactly six hex digits, so "#fff" and "d00000" fail.
                require(bg.matches(HEX) && fg.matches(HEX)) {
                    "states[$i]: bg/fg must be a hex colour like #d00000"
                }
                // Text is optional and defaults to empty.
                StateDef(label, s.optString("text", ""), bg, fg)
            }
            // Labels must be unique because state() returns the first match, so a duplicate would
            // be unreachable.
            require(states.map { it.label }.toSet().size == states.size) { "duplicate state label" }

            // Write the flag back so the stored JSON always carries it explicitly.
            val tabletControl = o.optBoolean("tabletControl")
            o.put("tabletControl", tabletControl)
            Config(token, publicHost, tabletControl, states, o.toString())
        } catch (e: JSONException) {
            throw IllegalArgumentException("bad config: ${e.message}")
        }
    }
}
