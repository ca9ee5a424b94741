/*
 * Maps map coordinates to screen positions by scaling both axes equally, then shifting by fixed
 * offsets.
 */
package de.torrilia.app.ui

import androidx.compose.ui.geometry.Offset

/** Map -> screen transform. */
data class MapFit(val scale: Float, val offsetX: Float, val offsetY: Float) {
    /**
     * Example: scale 2 with offsets 10 and 5 turns map point (3, 4) into screen point (16, 13).
     */
    fun toScreen(x: Float, y: Float): Offset =
        Offset(x * scale + offsetX, y * scale + offsetY)
}
