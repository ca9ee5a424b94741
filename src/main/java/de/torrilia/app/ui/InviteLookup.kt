package de.torrilia.app.ui

/** How a pasted invite code was resolved. */
sealed class InviteLookup {
    /**
     * Idle carries no data: no code, token or error.
     */
    data object Idle : InviteLookup()
    /** A free seat is open. */
    data class Join(val code: String, val hostName: String, val players: Int, val maxPlayers: Int) : InviteLookup()
    /** The game can only be watched. */
    data class Spectate(val code: String, val hostName: String, val running: Boolean) : InviteLookup()
    /** The player already has a seat; carries their token. */
    data class AlreadySeated(val token: String) : InviteLookup()
    /**
     * Failure outcomes keep only an error message, not the invite code.
     */
    data class Full(val error: String) : InviteLookup()
    data class NotFound(val error: String) : InviteLookup()
}
