/*
 * Maps a list index to the key of the log entry at that index.
 */
package de.torrilia.app.ui

import de.torrilia.app.data.LogEntry

class LogItemKey(val key: (LogEntry) -> Any, val items: List<LogEntry>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
