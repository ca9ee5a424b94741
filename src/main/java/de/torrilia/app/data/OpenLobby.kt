/*
 * Summarizes a lobby by invite code, host name, and its current and maximum player counts.
 */
package de.torrilia.app.data

data class OpenLobby(
    val inviteCode: String,
    val hostName: String,
    val players: Int,
    val maxPlayers: Int,
)
