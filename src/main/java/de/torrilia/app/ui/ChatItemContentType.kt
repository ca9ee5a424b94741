/*
 * Adapts a per-message content-type function to the index-based lookup that lazy lists use.
 */
package de.torrilia.app.ui

import de.torrilia.app.data.ChatMessage

class ChatItemContentType(val contentType: (ChatMessage) -> Any?, val items: List<ChatMessage>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
