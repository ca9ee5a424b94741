package de.torrilia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the lobby screen.
object `ComposableSingletons$LobbyScreenKt` {
    /**
     * Screen readers announce this content description, because the icon has no visible text
     * label.
     */
    internal val `lambda$464206210`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = "Code kopieren")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val `lambda$_1862645877`: @Composable RowScope.() -> Unit = {
        Text("Link teilen")
    }

    internal val `lambda$_333745092`: @Composable RowScope.() -> Unit = {
        Text("Spiel starten")
    }

    internal val `lambda$_2118004242`: @Composable RowScope.() -> Unit = {
        Text("Verlassen")
    }
}
