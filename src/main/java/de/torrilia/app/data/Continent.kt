/*
 * Immutable continent record: name, integer bonus and color kept as a string.
 */
package de.torrilia.app.data

data class Continent(val id: Int, val name: String, val bonus: Int, val color: String)
