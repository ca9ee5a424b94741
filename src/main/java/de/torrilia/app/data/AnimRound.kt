/*
 * One round: each side's value list, its losses, and what remains afterwards.
 */
package de.torrilia.app.data

data class AnimRound(
    val att: List<Int>, val def: List<Int>, val attLoss: Int, val defLoss: Int,
    val attLeft: Int, val defLeft: Int
)
