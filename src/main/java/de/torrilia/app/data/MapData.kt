/*
 * Bundles territories and continents, each keyed by integer id, with a list of sea routes.
 */
package de.torrilia.app.data

data class MapData(
    val territories: Map<Int, Territory>,
    val continents: Map<Int, Continent>,
    val seaRoutes: List<SeaRoute>,
)
