/*
 * Plays back a recorded battle as a modal overlay. A coroutine keyed to the battle id steps
 * through at most ten of its rounds. For each round it flashes random dice for about 350 ms, then
 * settles on the recorded dice and the remaining troops, and after the last one shows a result
 * card and calls onFinished 1.5 s later. The coroutine only writes Compose state, which the layout
 * reads on recomposition; DiceColumn lays out one side and DieFace draws each die from DIE_PIPS.
 * All state is remembered per battle id, so a new battle resets it and restarts the playback.
 */
package de.torrilia.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.torrilia.app.data.AnimBattle
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Maps a die value to the cells it fills on a 3x3 grid, numbered 0 to 8 row by row from the top
 * left, so 4 is the centre and 6 fills both outer columns. Values outside 1..6 have no entry.
 */
private val DIE_PIPS: Map<Int, Set<Int>> = mapOf(
    1 to setOf(4),
    2 to setOf(0, 8),
    3 to setOf(0, 4, 8),
    4 to setOf(0, 2, 6, 8),
    5 to setOf(0, 2, 4, 6, 8),
    6 to setOf(0, 2, 3, 5, 6, 8),
)

/**
 * Animated battle: dice tumble per round, remaining troops shown,
 * shake on loss.
 */
@Composable
fun BattleOverlay(
    battle: AnimBattle,
    /** own seat, used for the win/loss title (optional). */
    mySeat: Int?,
    attackerName: String,
    defenderName: String,
    /** name of the attacked country. */
    toName: String,
    onFinished: () -> Unit,
) {
    // Keying on battle.id resets every value when a different battle arrives, in step with the
    // LaunchedEffect below. roundNum is 1-based and stays 0 until the first round starts.
    var roundNum by remember(battle.id) { mutableIntStateOf(0) }
    var attShown by remember(battle.id) { mutableStateOf(listOf<Int>()) }
    var defShown by remember(battle.id) { mutableStateOf(listOf<Int>()) }
    // These stay null until the first round settles, which hides the "übrig" line during the first
    // tumble.
    var attLeft by remember(battle.id) { mutableStateOf<Int?>(null) }
    var defLeft by remember(battle.id) { mutableStateOf<Int?>(null) }
    var shakeAtt by remember(battle.id) { mutableStateOf(false) }
    var shakeDef by remember(battle.id) { mutableStateOf(false) }
    var finished by remember(battle.id) { mutableStateOf(false) }

    LaunchedEffect(battle.id) {
        val total = battle.rounds.size
        // A battle with no rounds skips the dice and goes straight to the result view.
        if (total == 0) {
            finished = true
            delay(1500)
            onFinished()
            return@LaunchedEffect
        }
        // Samples at most ten rounds evenly. With total 25 the step is 2.5, so k = 0..9 picks
        // indices 0, 3, 5, 8, 10, 13, 15, 18, 20, 23 (halves round up), and index 24 is not shown.
        val target = minOf(total, 10)
        val step = total.toFloat() / target
        for (k in 0 until target) {
            // minOf keeps the rounded index within the list. With total of 10 or fewer, step is 1
            // and every round is shown in order.
            val i = minOf(total - 1, (k * step).roundToInt())
            val r = battle.rounds[i]
            roundNum = i + 1
            // tumble
            var t = 0
            // Draws five random frames at t = 0, 70, 140, 210 and 280, each held 70 ms. Each list
            // keeps the recorded number of dice for its side.
            while (t < 330) {
                attShown = r.att.map { (1..6).random() }
                defShown = r.def.map { (1..6).random() }
                delay(70); t += 70
            }
            // The recorded dice and troops replace the random ones, and a side that lost troops
            // gets its shake flag set, which starts its offset animation.
            attShown = r.att
            defShown = r.def
            attLeft = r.attLeft
            defLeft = r.defLeft
            shakeAtt = r.attLoss > 0
            shakeDef = r.defLoss > 0
            // Longer battles get shorter pauses per shown round. For example, 9 to 20 rounds give
            // 380 ms and more than 20 give 260 ms.
            val pause = when {
                total > 20 -> 260L
                total > 8 -> 380L
                else -> 620L
            }
            delay(pause)
            // Clearing both flags animates the columns back to 0 dp before the next round starts.
            shakeAtt = false; shakeDef = false
        }
        // Switches the card to the result view, which stays for 1.5 s before onFinished.
        finished = true
        delay(1500)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // Each offset eases between 0 and its shake value whenever a flag changes. The two sides
        // move in opposite directions, +4 dp and −4 dp.
        val offAtt by animateDpAsState(if (shakeAtt) 4.dp else 0.dp, label = "shakeAtt")
        val offDef by animateDpAsState(if (shakeDef) (-4).dp else 0.dp, label = "shakeDef")
        Card(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(min = 280.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!finished) {
                    Text("⚔️", fontSize = 30.sp)
                    Spacer(Modifier.height(4.dp))
                    // Shows the actual round index against the full count, so with sampling the
                    // number jumps, such as 1, 4, 6 of 25.
                    Text(
                        "Runde $roundNum von ${battle.rounds.size}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.Top) {
                        DiceColumn(attackerName, attShown, attLeft?.let { "$it übrig" }, offAtt)
                        DiceColumn(defenderName, defShown, defLeft?.let { "$it übrig" }, offDef)
                    }
                } else {
                    // This is null when mySeat is null or matches neither side, and the neutral
                    // result is shown then.
                    val won = when {
                        battle.conquered && mySeat == battle.attacker -> true
                        battle.conquered && mySeat == battle.defender -> false
                        !battle.conquered && mySeat == battle.defender -> true
                        !battle.conquered && mySeat == battle.attacker -> false
                        else -> null
                    }
                    // When no side matches the seat, the emoji and title depend only on whether
                    // the country was conquered.
                    val emoji = when (won) { true -> "🏆"; false -> "💥"; null -> if (battle.conquered) "🏳️" else "🛡️" }
                    val title = when (won) {
                        true -> "Gewonnen!"; false -> "Verloren!"
                        null -> if (battle.conquered) "Land erobert" else "Angriff abgewehrt"
                    }
                    val color = when (won) {
                        true -> Color(0xFF6FDD8B); false -> Color(0xFFF0776B); null -> MaterialTheme.colorScheme.onSurface
                    }
                    Text(emoji, fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(title, color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (battle.conquered) "$attackerName erobert $toName"
                        else "$defenderName verteidigt $toName",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun DiceColumn(name: String, values: List<Int>, detail: String?, offsetX: Dp) {
    // The offset moves the whole column, so the name, the dice and the troop line shake together.
    Column(
        modifier = Modifier.offset(x = offsetX, y = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(name, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One die per list entry, so an empty list gives an empty row, as before the first
            // round.
            values.forEach { DieFace(it) }
        }
        if (detail != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun DieFace(v: Int) {
    // A value without an entry draws a blank face instead of failing.
    val pips = DIE_PIPS[v] ?: emptySet()
    Box(
        modifier = Modifier
            .size(30.dp)
            .background(Color.White, RoundedCornerShape(6.dp))
            .border(1.dp, Color(0xFF1D2A33), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize().padding(4.dp)) {
            // The canvas is square (the 30 dp box less 4 dp padding on each side), so the width
            // serves both axes. A cell is a third of it and a pip radius is a tenth.
            val cell = size.width / 3f
            val pip = size.width / 10f
            for (i in 0 until 9) {
                if (!pips.contains(i)) continue
                // Column is i % 3 and row is i / 3, each centred in its cell. For example, cell 5
                // is column 2, row 1, on the middle right.
                val cx = (i % 3) * cell + cell / 2f
                val cy = (i / 3) * cell + cell / 2f
                drawCircle(Color(0xFF1D2A33), radius = pip, center = Offset(cx, cy))
            }
        }
    }
}
