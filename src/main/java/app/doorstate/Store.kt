package app.doorstate

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Token alphabet without the easily confused 0/o/1/l.
private const val ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"

/** Persistent, observable source of truth for the config + current state + token. */
class Store(context: Context) {

    private val prefs = context.getSharedPreferences("doorstate", Context.MODE_PRIVATE)

    // Bumped on every change so callers can long-poll via [awaitChange].
    @Volatile var version: Long = System.currentTimeMillis()
        private set

    @Volatile private var latch = CountDownLatch(1)

    /** Optional hook fired on change (no-op by default). */
    var onChange: () -> Unit = {}

    @Synchronized private fun bump() {
        // Incremented before releasing waiters, so each woken caller reads a version different
        // from the one it saw.
        version++
        latch.countDown()
        // Waiters already holding the old latch stay released; later callers block on this fresh
        // one.
        latch = CountDownLatch(1)
        // Runs while this store's lock is held.
        onChange()
    }

    /**
     * Blocks until the store advances past [seen], or [ms] elapses. Returns
     * immediately if it has already done so — the await only runs while version
     * is still exactly [seen], so a change racing ahead of the caller is broadcast
     * by the previous latch (counted down before the next was created) and can
     * never be missed.
     */
    fun awaitChange(seen: Long, ms: Long) {
        // Capture the latch before comparing versions, so a change landing between the two still
        // releases this wait.
        val l = latch
        if (version == seen) l.await(ms, TimeUnit.MILLISECONDS)
    }

    /** The current config. All mutation goes through [setConfig]. */
    @Volatile private var currentConfig: Config

    init {
        // Fall back to the default config when there is none or the stored one
        // fails to parse.
        val stored = prefs.getString("config", null)
            ?.let { runCatching { Config.parse(it) }.getOrElse { e -> Log.w("DoorState", "stored config rejected, resetting", e); null } }
        currentConfig = stored ?: Config.parse(Config.default(newToken()).also {
            prefs.edit().putString("config", it).apply()
        })
    }

    var config: Config
        get() = currentConfig
        /** Replaces the whole config, persists it and notifies listeners. */
        @Synchronized set(value) {
            currentConfig = value
            // The in-memory value is set first; apply() writes to disk asynchronously.
            prefs.edit().putString("config", value.json).apply()
            bump()
        }

    /** The active state, snapped to the first defined state if the stored one no longer exists. */
    val current: StateDef
        get() {
            val cfg = currentConfig
            return prefs.getString("state", null)?.let { cfg.state(it) } ?: cfg.states[0]
        }

    var state: String
        get() = current.label
        set(label) {
            // Unknown labels throw before anything is persisted or announced.
            require(currentConfig.state(label) != null) { "unknown state: $label" }
            prefs.edit().putString("state", label).apply()
            bump()
        }

    private fun newToken(): String {
        val random = SecureRandom()
        // 32 symbols over 12 positions give 32^12 = 2^60 possible tokens.
        return String(CharArray(12) { ALPHABET[random.nextInt(ALPHABET.length)] })
    }
}
