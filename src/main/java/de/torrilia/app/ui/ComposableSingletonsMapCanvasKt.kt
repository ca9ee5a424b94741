package de.torrilia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the map canvas.
object `ComposableSingletons$MapCanvasKt` {
    /**
     * Screen readers announce this description, so it must keep matching what the icon's action
     * does.
     */
    internal val `lambda$1571403128`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.FilterCenterFocus, contentDescription = "Ansicht zurücksetzen")
    }
}
