/*
 * Holds a territory's name, continent id, float x/y position and its adj id list.
 */
package de.torrilia.app.data

data class Territory(
    val id: Int,
    val name: String,
    val continent: Int,
    val x: Float,
    val y: Float,
    val adj: List<Int>,
)
