/*
 * Keeps the session token, spectator flag, player name and a lazily created device ID in one
 * private SharedPreferences file. Every setter saves with apply(), which writes asynchronously.
 * clearSession removes the token and the spectator flag together, but keeps the name and the
 * device ID.
 */
package de.torrilia.app.net

import android.content.Context
import java.security.SecureRandom

/** Gespeichertes Player-Token, Geräte-ID und Spieler-Name. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("torrilia", Context.MODE_PRIVATE)

    /** Stabile Geräte-ID (32 Hex-Zeichen), beim ersten Zugriff erzeugt und
     *  danach gespeichert. */
    val deviceId: String
        get() {
            val existing = sp.getString(KEY_DEVICE, null)
            // Only the first read generates and saves an ID; later reads return the stored one, so
            // it stays the same across launches.
            if (existing != null) return existing
            val fresh = randomHex(32)
            sp.edit().putString(KEY_DEVICE, fresh).apply()
            return fresh
        }

    var lastToken: String?
        get() = sp.getString(KEY_TOKEN, null)
        set(v) { sp.edit().putString(KEY_TOKEN, v).apply() }

    /** true, wenn das gespeicherte Token zu einem Zuschauer gehört (nicht
     *  zu einem Mitspieler). */
    var lastIsSpectator: Boolean
        get() = sp.getBoolean(KEY_SPECTATOR, false)
        set(v) { sp.edit().putBoolean(KEY_SPECTATOR, v).apply() }
    fun clearSession() { sp.edit().remove(KEY_TOKEN).remove(KEY_SPECTATOR).apply() }

    var playerName: String
        get() = sp.getString(KEY_NAME, "") ?: ""
        set(v) { sp.edit().putString(KEY_NAME, v).apply() }

    companion object {
        private const val KEY_TOKEN = "last_token"
        private const val KEY_SPECTATOR = "last_is_spectator"
        private const val KEY_NAME = "player_name"
        private const val KEY_DEVICE = "device_id"

        /**
         * Each byte becomes two lowercase hex digits, so randomHex(32) draws 16 bytes.
         */
        private fun randomHex(bytes: Int): String = ByteArray(bytes / 2).also {
            SecureRandom().nextBytes(it)
        }.joinToString("") { "%02x".format(it) }
    }
}
