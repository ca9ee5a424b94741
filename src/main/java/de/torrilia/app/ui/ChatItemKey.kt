/*
 * Maps a list index to the key of the chat message at that index.
 */
package de.torrilia.app.ui

import de.torrilia.app.data.ChatMessage

class ChatItemKey(val key: (ChatMessage) -> Any, val items: List<ChatMessage>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
