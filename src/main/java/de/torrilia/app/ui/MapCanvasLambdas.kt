/*
 * Provides one reusable composable lambda that draws the filled focus-centre icon for an icon
 * slot.
 */
package de.torrilia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the map canvas.
object MapCanvasLambdas {
    /**
     * Held as a val, so all callers share one lambda instance.
     */
    internal val resetViewIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.FilterCenterFocus, contentDescription = "Ansicht zurücksetzen")
    }
}
