/*
 * Holds the screen state for lobbies, invites, the running session and app updates as read-only
 * StateFlows, backed by private mutable flows that only this class writes. At creation it loads
 * the map, refreshes open lobbies, checks for an update, re-enters a stored session and watches
 * for the session becoming invalid. User actions run through launchBusy, which raises busy and
 * turns any thrown error into startError. Entering a session always goes through beginSession,
 * which stores the token and starts repository polling. leaveSession undoes each of those steps.
 */
package de.torrilia.app.ui

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.torrilia.app.TorriLiaApp
import de.torrilia.app.net.ApiClient
import de.torrilia.app.net.GameRepository
import de.torrilia.app.net.Prefs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be TorriLiaApp, otherwise construction throws
     * ClassCastException.
     */
    val prefs: Prefs = (app as TorriLiaApp).prefs

    private val api = ApiClient(prefs)
    val repo = GameRepository(api)

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _startError = MutableStateFlow<String?>(null)
    val startError = _startError.asStateFlow()

    private val _inviteLookup = MutableStateFlow<InviteLookup>(InviteLookup.Idle)
    val inviteLookup = _inviteLookup.asStateFlow()

    /** Aktuelle Sitzung: Token + ob Zuschauer. Null = nicht im Lobby/Game. */
    private val _session = MutableStateFlow<Pair<String, Boolean>?>(null)
    /**
     * first is the session token and second is true for a spectator; deleteGame reads first.
     */
    val session = _session.asStateFlow()

    val openLobbies = repo.openLobbies
    val battleEvents = repo.battleEvents
    val updateInfo = repo.updateInfo

    /** True während die APK lädt/im Installer-Vorgang ist. */
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading = _updateDownloading.asStateFlow()
    private val _updateError = MutableStateFlow<String?>(null)
    val updateError = _updateError.asStateFlow()

    init {
        viewModelScope.launch { repo.ensureMap() }
        refreshOpenLobbies()

        // Nach dem Start nach einem Update suchen (installierter Versionscode, APK von der Website aus torrilia.websiteUrl).
        viewModelScope.launch {
            // The installed version code is narrowed to Int, and the base URL has trailing slashes
            // trimmed, so a property ending in "/" still yields a single slash before
            // "/downloads/game.apk".
            repo.checkForUpdate(
                PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt(),
                System.getProperty("torrilia.websiteUrl", "https://game-host.example").trimEnd('/') + "/downloads/game.apk"
            )
        }

        // Falls letzte Sitzung noch aktiv ist (z. B. App neu geöffnet): direkt wieder eintreten.
        prefs.lastToken?.let { tok ->
            beginSession(tok, prefs.lastIsSpectator)
        }

        // Spiel wurde beim Host gelöscht / Sitzung abgelaufen -> Lobby&Game schließen.
        viewModelScope.launch {
            // Only true values act; collecting lasts as long as viewModelScope.
            repo.sessionInvalid.collect { invalid ->
                if (invalid) {
                    leaveSession()
                    // Set after leaveSession, which does not touch startError, so the message
                    // stays visible once the session is closed.
                    _startError.value = "Diese Sitzung ist nicht mehr gültig " +
                            "(Spiel gelöscht oder abgelaufen). Bitte neu erstellen oder beitreten."
                }
            }
        }
    }

    fun dismissUpdate() = repo.dismissUpdateInfo()

    /** Lädt die APK von der Website und öffnet Android's Paketinstaller. */
    fun installUpdate(context: Context) {
        // Does nothing when no update is known.
        val info = repo.updateInfo.value ?: return
        viewModelScope.launch {
            _updateDownloading.value = true
            _updateError.value = null
            try {
                api.downloadAndInstallUpdate(context, info.downloadUrl)
            } catch (e: Throwable) {
                _updateError.value = e.message ?: "Update fehlgeschlagen."
            } finally {
                // Runs on success and on failure, so the download indicator never stays on.
                _updateDownloading.value = false
            }
        }
    }

    fun refreshOpenLobbies() = viewModelScope.launch { repo.refreshOpenLobbies() }

    fun mapDataOrNull() = repo.mapData.value

    /**
     * The token is stored before polling starts, so reopening the app resumes this session through
     * init.
     */
    fun beginSession(token: String, isSpectator: Boolean) {
        prefs.lastToken = token
        prefs.lastIsSpectator = isSpectator
        _session.value = token to isSpectator
        repo.startPolling(viewModelScope, token)
    }

    /**
     * Polling stops before the stored token is cleared, and any invite result is reset so the
     * entry screen starts clean.
     */
    fun leaveSession() {
        repo.stopPolling()
        prefs.clearSession()
        _session.value = null
        _inviteLookup.value = InviteLookup.Idle
    }

    fun createGame(name: String, difficulty: String, startMode: String) =
        launchBusy {
            prefs.playerName = name
            val resp = api().createGame(name, difficulty, startMode)
            beginSession(resp.getString("token"), false)
        }

    /** Prüft eine Code-Eingabe ohne beizutreten; liefert die passende [InviteLookup]-Variante. */
    fun lookupInvite(codeRaw: String) = launchBusy {
        // For example, " ab12 " becomes "AB12". Empty input returns early, leaving inviteLookup
        // unchanged while busy still toggles.
        val code = codeRaw.trim().uppercase()
        if (code.isEmpty()) return@launchBusy
        val res = api().lookupInvite(code)
        // Any mode other than the four listed, including a missing one, becomes NotFound with the
        // response error or a default text.
        _inviteLookup.value = when (res.optString("mode")) {
            "join" -> InviteLookup.Join(
                code,
                res.optString("host_name"),
                res.optInt("players"),
                res.optInt("max_players")
            )
            "spectate" -> InviteLookup.Spectate(
                code,
                res.optString("host_name"),
                res.optBoolean("already_running")
            )
            "full" -> InviteLookup.Full(res.optString("error"))
            "already_seated" -> InviteLookup.AlreadySeated(res.getString("token")).also {
                // An already seated player re-enters the game at once as a non-spectator.
                beginSession(res.getString("token"), false)
            }
            else -> InviteLookup.NotFound(res.optString("error", "Unbekannter Fehler."))
        }
    }

    fun resetInviteLookup() { _inviteLookup.value = InviteLookup.Idle }

    fun joinGame(code: String, name: String) = launchBusy {
        prefs.playerName = name
        val resp = api().joinGame(code, name)
        beginSession(resp.getString("token"), false)
    }

    fun spectateGame(code: String, name: String) = launchBusy {
        val resp = api().spectateGame(code, name)
        beginSession(resp.getString("token"), true)
    }

    /** Löscht das laufende Spiel und verlässt die Sitzung. */
    fun deleteGame() = launchBusy {
        // Without an active session this does nothing.
        val token = session.value?.first ?: return@launchBusy
        ApiClient(prefs).deleteGame(token)
        // Reached only if the delete call did not throw; on failure the session stays and
        // startError shows the message.
        leaveSession()
    }

    internal fun api(): ApiClient = ApiClient(prefs)

    /**
     * Each action clears the previous error first. Any Throwable from block is logged and its
     * message, or a default, lands in startError. busy is reset in finally.
     */
    private fun launchBusy(block: suspend () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            _startError.value = null
            try {
                block()
            } catch (e: Throwable) {
                // Die eigentliche Ursache loggen und als Fehlermeldung anzeigen.
                Log.e("TorriLiaApi", "Aktion fehlgeschlagen", e)
                _startError.value = e.message ?: "Unbekannter Fehler."
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Lets the UI dismiss the message once it has been shown.
     */
    fun clearStartError() { _startError.value = null }
}
