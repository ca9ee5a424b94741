/*
 * Holds the lobby's icon and button contents as single lambda values that LobbyScreen passes
 * straight into the content slots of its buttons.
 */
package de.torrilia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the lobby screen.
object LobbyScreenLambdas {
    /**
     * Screen readers announce this content description, because the icon has no visible text
     * label.
     */
    internal val copyCodeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = "Code kopieren")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val shareLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Link teilen")
    }

    /**
     * Used only by the host's start button, while the leave label below serves host and guests
     * alike.
     */
    internal val startGameLabel: @Composable RowScope.() -> Unit = {
        Text("Spiel starten")
    }

    internal val leaveLabel: @Composable RowScope.() -> Unit = {
        Text("Verlassen")
    }
}
