/*
 * Adapts a per-entry content-type function to an index-based lookup over the log list.
 */
package de.torrilia.app.ui

import de.torrilia.app.data.LogEntry

class LogItemContentType(val contentType: (LogEntry) -> Any?, val items: List<LogEntry>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
