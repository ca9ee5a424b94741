/*
 * Renders the log entry at a list index as one line of body-medium text, as item content for a
 * lazy list.
 */
package de.torrilia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.torrilia.app.data.LogEntry

class LogItemContent(val items: List<LogEntry>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Indexing throws if i is out of range, so the item count given to the lazy list must
        // match items.
        val entry = items[i]
        Text(entry.message, style = MaterialTheme.typography.bodyMedium)
    }
}
