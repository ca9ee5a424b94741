/*
 * Immutable snapshot of one game's status, phase, turn, round and lobby settings; nullable seats
 * and elapsed time may be absent.
 */
package de.torrilia.app.data

data class GameInfo(
    val status: String,
    val phase: String,
    val currentSeat: Int?,
    val round: Int,
    val reinforcements: Int,
    val pendingFrom: Int?,
    val pendingTo: Int?,
    val winnerSeat: Int?,
    val version: Int,
    val inviteLink: String,
    val inviteCode: String,
    val lobbyLocked: Boolean,
    val difficulty: String,
    val startMode: String,
    val elapsedSeconds: Int?,
    val spectatorCount: Int,
    val minPlayers: Int,
    val maxPlayers: Int,
)
