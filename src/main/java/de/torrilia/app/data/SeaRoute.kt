/*
 * Describes a sea link between ids a and b that lasts durationRounds.
 */
package de.torrilia.app.data

data class SeaRoute(val a: Int, val b: Int, val durationRounds: Int) {
    /**
     * Ignores order, so a route with a=3 and b=7 matches both (3,7) and (7,3).
     */
    fun connects(x: Int, y: Int): Boolean =
        (a == x && b == y) || (a == y && b == x)
}
