/*
 * Immutable battle record for animation: participants, per-round results, total losses and
 * conquest outcome.
 */
package de.torrilia.app.data

data class AnimBattle(
    val id: String, val from: Int, val to: Int, val attacker: Int, val defender: Int,
    val rounds: List<AnimRound>, val attLoss: Int, val defLoss: Int, val conquered: Boolean
)
