package de.torrilia.app.data

/**
 * Live state of one territory; owner is null while nobody holds it.
 */
data class TerritoryState(val id: Int, val owner: Int?, val troops: Int)
