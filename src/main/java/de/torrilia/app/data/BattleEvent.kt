/*
 * Loosely typed event: nullable type tag, raw key-value map, and optional nested child events.
 */
package de.torrilia.app.data

data class BattleEvent(val type: String?, val raw: Map<String, Any?>, val items: List<BattleEvent> = emptyList())
