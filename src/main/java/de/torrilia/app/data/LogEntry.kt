/*
 * Holds one message together with its creation time, which is kept as a string.
 */
package de.torrilia.app.data

data class LogEntry(val message: String, val createdAt: String)
