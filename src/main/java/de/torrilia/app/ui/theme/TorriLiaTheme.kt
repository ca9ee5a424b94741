/*
 * Sets the app's dark Material colour scheme; colour roles not given here keep darkColorScheme's
 * defaults, and TorriLiaTheme wraps content in it.
 */
package de.torrilia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours: navy ground (as R.color.torrilia_navy), gold accents. */
private val colors = darkColorScheme(
    primary = Color(0xFFF2B134),
    onPrimary = Color(0xFF14213D),
    secondary = Color(0xFF2A9D8F),
    background = Color(0xFF14213D),
    surface = Color(0xFF1D2C4F),
    onSurface = Color(0xFFF1F1F1),
    error = Color(0xFFF0776B),
)

/**
 * Every screen composed inside content reads these colours through MaterialTheme.
 */
@Composable
fun TorriLiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
