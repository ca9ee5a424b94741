/*
 * Holds one seat's player state: nullable order roll and turn order, plus land and troop counts.
 */
package de.torrilia.app.data

data class Player(
    val seat: Int,
    val name: String,
    val color: String,
    val isHost: Boolean,
    val eliminated: Boolean,
    val orderRoll: Int?,
    val turnOrder: Int?,
    val lands: Int,
    val troops: Int,
)
