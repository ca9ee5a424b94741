/*
 * Draws a game map in Jetpack Compose: fitMap letterboxes the fixed 1000 × 540 map space into the
 * canvas, and both drawing and tap hit-testing use that same fit. User zoom and pan are kept in
 * separate state, clamped by clampPan and applied through a graphicsLayer over the whole canvas.
 * Territory geometry comes from MapData, while owner colors and troop counts come from GameState.
 */
package de.torrilia.app.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import de.torrilia.app.data.GameState
import de.torrilia.app.data.MapData
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Size of the map coordinate space that territory x/y and the land path use; fitMap scales this
 * box to the canvas.
 */
private const val MAP_W = 1000f
private const val MAP_H = 540f
/**
 * Bounds for the user zoom factor; 1 is the fitted, unzoomed view.
 */
private const val MIN_SCALE = 1f
private const val MAX_SCALE = 6f

/**
 * Uses a single uniform scale, taken from the tighter axis, and centers the leftover space.
 * Example: a 1200 × 900 canvas gives scale min(1.2, 1.667) = 1.2, offsetX 0 and offsetY (900 −
 * 648) / 2 = 126.
 */
private fun fitMap(cw: Float, ch: Float): MapFit {
    val scale = min(cw / MAP_W, ch / MAP_H)
    return MapFit(scale, (cw - MAP_W * scale) / 2f, (ch - MAP_H * scale) / 2f)
}

/** Clamps the pan so the zoomed content edge never moves past the view edge (the slack is
 *  (scale-1)/2 of the view size); at zoom 1 no pan is possible. */
private fun clampPan(canvasSize: Offset, scale: Float, pan: Offset): Offset {
    // Example: a 1000 px wide view at scale 2 allows pan.x in −500..500.
    val maxX = canvasSize.x * (scale - 1f) / 2f
    val maxY = canvasSize.y * (scale - 1f) / 2f
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/**
 * parseColor throws on a malformed string; runCatching turns that into null, so such players are
 * drawn with the unowned color.
 */
internal fun parseColorOrNull(hex: String): Color? =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrNull()

/** Map canvas. Renders the land silhouette from assets, lines between adjacent territories and the
 *  territories with the owner's color, troop count and name. Tap selects the nearest territory.
 *  Pinch/pan zooms and shifts the map, clamped to the view; the button resets zoom and pan.
 *  Map geometry from `MapData`, live state from `GameState`. */
@Composable
fun MapCanvas(
    map: MapData,
    state: GameState,
    selectedId: Int?,
    highlightId: Int?,
    onTerritoryClick: (Int) -> Unit,
) {
    // If two players share a seat, the later one wins; a null color falls back to `unowned` when
    // the discs are drawn.
    val colorBySeat = state.players.associate { it.seat to parseColorOrNull(it.color) }
    val unowned = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    val selectRing = MaterialTheme.colorScheme.primary
    val landColor = Color(0xFF5B6B5E).copy(alpha = 0.55f)

    // Land-mass silhouette (SVG path from assets). Null ⇒ no land drawn.
    val ctx = LocalContext.current
    // Has no keys, so the asset is read and parsed only once while this composable stays in the
    // composition. Any failure, whether opening, reading or parsing, gives null.
    val landPath = remember {
        runCatching {
            val d = ctx.assets.open("land_path.txt").bufferedReader().use { it.readText() }
            PathParser.createPathFromPathData(d.trim()).asComposePath()
        }.getOrNull()
    }

    // The pointerInput block restarts only when `map` changes, so this holder lets taps reach the
    // newest callback without restarting gesture detection.
    val latestOnTap by rememberUpdatedState(onTerritoryClick)

    // Zoom/pan state.
    var scale by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var boxSize by remember { mutableStateOf(Offset.Zero) }
    // Scale is clamped first, then pan is clamped with the new scale. Zooming back toward 1
    // therefore also pulls the pan back inside the shrinking slack. The gesture centroid is
    // ignored.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(MIN_SCALE, MAX_SCALE)
        pan = clampPan(boxSize, scale, pan + panChange)
    }

    // clipToBounds keeps the enlarged canvas from drawing outside this box.
    Box(
        modifier = Modifier.fillMaxSize().clipToBounds()
            .onSizeChanged { boxSize = Offset(it.width.toFloat(), it.height.toFloat()) }
            // Pinch/pan gestures; the graphicsLayer on the canvas applies them.
            .transformable(transformState),
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
                .graphicsLayer(scaleX = scale, scaleY = scale, translationX = pan.x, translationY = pan.y)
                .pointerInput(map) {
                    // This follows graphicsLayer, so tap positions arrive in the canvas's unscaled
                    // coordinates and can be matched with the same fitMap used for drawing.
                    detectTapGestures { tap ->
                        val fit = fitMap(size.width.toFloat(), size.height.toFloat())
                        var best: Int? = null
                        var bestDist = Float.MAX_VALUE
                        for (t in map.territories.values) {
                            val c = fit.toScreen(t.x, t.y)
                            val d = sqrt((c.x - tap.x).pow(2) + (c.y - tap.y).pow(2))
                            // The strict comparison means the first territory in iteration order
                            // wins a tie; with no territories, best stays null.
                            if (d < bestDist) { bestDist = d; best = t.id }
                        }
                        // The hit radius is 26 map units, wider than the 15-unit disc. At
                        // fit.scale 1.2 that is 31.2 px, so a tap farther than that from every
                        // center selects nothing.
                        val maxDist = fit.scale * 26f
                        if (best != null && bestDist <= maxDist) latestOnTap(best)
                    }
                },
        ) {
            val fit = fitMap(size.width, size.height)
            // Disc radius in pixels; the text sizes below scale with it.
            val r = fit.scale * 15f

            if (landPath != null) {
                // Translate is applied before scale, so the path's map-unit coordinates land on
                // the same rectangle as the territory centers.
                withTransform({ translate(fit.offsetX, fit.offsetY); scale(fit.scale, fit.scale, Offset.Zero) }) {
                    drawPath(landPath, color = landColor)
                }
            }

            // Borders: line between the centers of adjacent territories, each edge drawn once.
            for (t in map.territories.values) {
                val a = fit.toScreen(t.x, t.y)
                for (aid in t.adj) {
                    if (aid <= t.id) continue // edge is drawn from the lower id; neighbor must exist.
                    val n = map.territories[aid] ?: continue
                    drawLine(Color.White.copy(alpha = 0.1f), a, fit.toScreen(n.x, n.y), strokeWidth = 1.5f)
                }
            }

            // Territories: colored disc + number + name tag
            val antiAlias = android.graphics.Paint.ANTI_ALIAS_FLAG
            // The paints are created again on every draw pass. Centered alignment plus the 0.32·r
            // baseline shift places the number roughly in the middle of the disc.
            val number = android.graphics.Paint(antiAlias).apply { color = 0xFFFFFFFF.toInt(); textSize = r * 0.9f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true }
            val name = android.graphics.Paint(antiAlias).apply { color = 0xFFFFFFFF.toInt(); textSize = r * 0.62f; textAlign = android.graphics.Paint.Align.CENTER; setShadowLayer(3f, 0f, 0f, 0xFF000000.toInt()) }
            for (t in map.territories.values) {
                // A linear search per territory. When a territory has no state entry it shows 0
                // troops in the unowned color.
                val ts = state.territories.firstOrNull { it.id == t.id }
                val owner = ts?.owner?.let { colorBySeat[it] }
                val c = fit.toScreen(t.x, t.y)
                drawCircle(owner ?: unowned, radius = r, center = c)
                // The ring is 4 px outside the disc in canvas pixels, not map units, and marks
                // both the selected and the highlighted territory.
                if (t.id == selectedId || t.id == highlightId) {
                    drawCircle(selectRing, radius = r + 4f, center = c, style = Stroke(width = 3f))
                }
                drawContext.canvas.nativeCanvas.drawText((ts?.troops ?: 0).toString(), c.x, c.y + r * 0.32f, number)
                // The baseline is set one text size below the disc's bottom edge, so the label
                // sits under the circle.
                drawContext.canvas.nativeCanvas.drawText(t.name, c.x, c.y + r + name.textSize, name)
            }
        }

        // This button sits outside the Canvas, so it is not zoomed. It resets both zoom and pan
        // state together, bypassing the transform callback.
        SmallFloatingActionButton(
            onClick = { scale = 1f; pan = Offset.Zero },
            modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp),
            content = MapCanvasLambdas.resetViewIcon,
        )
    }
}
