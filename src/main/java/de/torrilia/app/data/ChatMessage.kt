/*
 * Immutable chat entry tying a message and its time to a seat.
 */
package de.torrilia.app.data

data class ChatMessage(val id: Int, val seat: Int, val message: String, val time: String)
