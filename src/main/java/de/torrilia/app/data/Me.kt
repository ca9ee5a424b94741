/*
 * Holds a seat that may be null, a name, host and spectator flags, and a link.
 */
package de.torrilia.app.data

data class Me(
    val seat: Int?,
    val name: String,
    val isHost: Boolean,
    val isSpectator: Boolean,
    val link: String,
)
