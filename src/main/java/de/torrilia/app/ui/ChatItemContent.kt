/*
 * Renders one chat line in a lazy list: it takes the message at the index and shows its author's
 * name, looked up by seat in the game state, before the text.
 */
package de.torrilia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.torrilia.app.data.ChatMessage
import de.torrilia.app.data.GameState

class ChatItemContent(val items: List<ChatMessage>, val state: GameState) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val message = items[i]
        // When no player is found at the message's seat, the name shows as a question mark.
        val author = state.playerBySeat(message.seat)
        Text("${author?.name ?: "?"}: ${message.message}", style = MaterialTheme.typography.bodyMedium)
    }
}
