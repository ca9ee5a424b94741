/*
 * Plain value pairing a territory ID with a list of target IDs.
 */
package de.torrilia.app.data

data class AbandonableEntry(val territoryId: Int, val targets: List<Int>)
