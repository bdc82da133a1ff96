package app.doorstate

/** A configured door state: its label, display text and colors. */
data class StateDef(val label: String, val text: String, val bg: String, val fg: String)
