/*
 * Holds one client game session as observable flows that are fed by ApiClient. startPolling
 * launches a loop that calls refreshOnce at a fixed interval. Both refreshOnce and perform send a
 * fetched GameState through applyState, which publishes it, clears the error and passes it to
 * processBattle; failures go to handleFailure. processBattle turns battle data into one-shot
 * AnimBattle events. perform only works between startPolling and stopPolling, because it reads the
 * token stored there.
 */
package de.torrilia.app.net

import de.torrilia.app.data.AnimBattle
import de.torrilia.app.data.GameState
import de.torrilia.app.data.MapData
import de.torrilia.app.data.OpenLobby
import de.torrilia.app.data.UpdateInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameRepository(private val api: ApiClient) {

    private val _mapData = MutableStateFlow<MapData?>(null)
    val mapData = _mapData.asStateFlow()

    private val _state = MutableStateFlow<GameState?>(null)
    val state = _state.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    // True once a request has been rejected as an invalid session.
    private val _sessionInvalid = MutableStateFlow(false)
    val sessionInvalid = _sessionInvalid.asStateFlow()

    // Open game lobbies parsed from the meta document.
    private val _openLobbies = MutableStateFlow<List<OpenLobby>>(emptyList())
    val openLobbies = _openLobbies.asStateFlow()

    // Set when a newer version than the running one is available (see checkForUpdate).
    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo = _updateInfo.asStateFlow()

    // Emits each newly-resolved battle exactly once per polling session: the first
    // observed snapshot only seeds seenBattleIds without animating anything.
    private val _battleEvents = MutableSharedFlow<AnimBattle>(extraBufferCapacity = 8)
    val battleEvents = _battleEvents.asSharedFlow()
    private val seenBattleIds = mutableSetOf<String>()
    private var battleTrackingInitialized = false

    private var pollJob: Job? = null
    private var token: String? = null

    suspend fun ensureMap() {
        // The map is cached after the first success. After a failure the value stays null, so the
        // next call tries again.
        if (_mapData.value != null) return
        runCatching { api.fetchMap() }
            .onSuccess { _mapData.value = it }
            .onFailure { _error.value = it.message }
    }

    suspend fun refreshOpenLobbies() {
        // A failure is ignored, and the previous lobby list stays published.
        runCatching { parseOpenLobbies(api.fetchMeta()) }
            .onSuccess { _openLobbies.value = it }
    }

    // Exposes an UpdateInfo if the remote version code is newer than the installed one.
    // Silent on any failure.
    suspend fun checkForUpdate(currentVersionCode: Int, downloadUrl: String) {
        runCatching { api.fetchRemoteVersionCode() }
            .onSuccess { remote ->
                if (remote > currentVersionCode) {
                    _updateInfo.value = UpdateInfo(remote, downloadUrl)
                }
            }
    }

    fun dismissUpdateInfo() {
        _updateInfo.value = null
    }

    fun startPolling(scope: CoroutineScope, token: String, intervalMs: Long = 2500) {
        this.token = token
        // Resetting the tracking makes the first snapshot of the new session seed seenBattleIds
        // instead of replaying old battles.
        seenBattleIds.clear()
        battleTrackingInitialized = false
        // Cancelling the previous job keeps only one polling loop running.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                // refreshOnce absorbs ordinary failures, so one failed request does not end the
                // loop.
                refreshOnce(token)
                delay(intervalMs)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        token = null
        // The error message is left as it is; seenBattleIds is reset by the next startPolling
        // instead.
        _state.value = null
        _sessionInvalid.value = false
    }

    suspend fun refreshOnce(token: String) {
        runCatching { api.state(token) }
            .onSuccess { applyState(it) }
            .onFailure { e -> if (e is CancellationException) throw e else handleFailure(e) }
    }

    /** Send an action; swallows errors into [error]. Returns true on success. */
    suspend fun perform(action: String, params: Map<String, String> = emptyMap()): Boolean {
        // Without a token no request is sent.
        val tk = token ?: return false
        _loading.value = true
        val result = runCatching { api.action(tk, action, params) }
        // loading is reset before the result is applied, on success and on failure alike.
        _loading.value = false
        return result
            .onSuccess { applyState(it) }
            .onFailure { e -> handleFailure(e) }
            .isSuccess
    }

    private fun applyState(s: GameState) {
        _state.value = s
        _error.value = null
        processBattle(s)
    }

    private fun processBattle(s: GameState) {
        // A missing battle gives an empty list.
        val battles = s.battle?.toAnimBattles().orEmpty()
        if (!battleTrackingInitialized) {
            // First snapshot of this polling session: remember what already happened.
            battleTrackingInitialized = true
            battles.forEach { seenBattleIds.add(it.id) }
            return
        }
        for (b in battles) {
            // add returns false for an id already seen. For example, with seen {a} and a snapshot
            // [a, b], only b is emitted.
            if (seenBattleIds.add(b.id)) {
                _battleEvents.tryEmit(b)
            }
        }
    }

    private fun handleFailure(e: Throwable) {
        _error.value = e.message
        // Only an ApiException marked as an invalid session sets the flag; any other failure only
        // sets the message.
        if (e is ApiException && e.isInvalidSession) {
            _sessionInvalid.value = true
        }
    }

    fun clearError() { _error.value = null }
}
