/*
 * Records a seat's passage between two ids, with its total duration and the rounds left.
 */
package de.torrilia.app.data

data class SeaTransit(
    val seat: Int,
    val from: Int,
    val to: Int,
    val duration: Int,
    val roundsLeft: Int,
)
