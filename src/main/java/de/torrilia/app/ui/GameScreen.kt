/*
 * Draws one running or finished game and turns taps into moves. GameScreen reads the repository's
 * error and loading flows and the passed GameState, and keeps the map selection, the action mode,
 * the troop count and the open panel in remembered state. Each move goes through send, which
 * launches it on the screen's coroutine scope and resets the count afterwards. Map taps fill
 * selectedFrom and selectedTo, and the buttons of the current phase are enabled only when that
 * selection forms a legal pair. Battles arrive on vm.battleEvents, queue up in battleQueue and are
 * shown one at a time by BattleOverlay above the scrolling column.
 */
package de.torrilia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.torrilia.app.data.AnimBattle
import de.torrilia.app.data.GameState
import de.torrilia.app.data.MapData
import kotlinx.coroutines.launch

/**
 * Pairs each value of the game's phase with its label; label() shows the raw value for any phase
 * not listed here.
 */
private val PHASES = listOf(
    "pick" to "Länder wählen", "place" to "Verstärken", "attack" to "Angriff", "occupy" to "Nachrücken",
    "fortify" to "Verschieben", "finished" to "Beendet",
)

// ---------------------------------------------------------------------------
// Game: map, moves by phase, battles, panels, players
// ---------------------------------------------------------------------------

@Composable
fun GameScreen(vm: AppViewModel, map: MapData, state: GameState) {
    val g = state.game
    val me = state.me
    val scope = rememberCoroutineScope()
    val error by vm.repo.error.collectAsState()
    val loading by vm.repo.loading.collectAsState()
    // The territory tapped last, in any phase; pick and place act on it, and it drives the info
    // line under the map.
    var selected by remember { mutableStateOf<Int?>(null) }
    // Source and target of an attack or fortify move, kept as MutableState objects rather than
    // delegated vars so they can be handed on to AttackAction and FortifyAction as objects.
    val selectedFrom = remember { mutableStateOf<Int?>(null) }
    val selectedTo = remember { mutableStateOf<Int?>(null) }
    var chosenMode by remember { mutableStateOf(ActionMode.NONE) }
    var panel by remember { mutableStateOf(PanelMode.NONE) }
    // Troops chosen in a CountPicker; null means the picker's maximum, and send sets it back to
    // null after every move.
    var count by remember { mutableStateOf<Int?>(null) }
    var confirmForfeit by remember { mutableStateOf(false) }
    // Battles waiting to be animated, oldest first; the overlay shows the head and drops it when
    // it finishes.
    val battleQueue = remember { mutableStateOf(listOf<AnimBattle>()) }
    // Keyed on vm, the collection starts once and runs until the screen leaves composition or the
    // view model changes.
    LaunchedEffect(vm) { vm.battleEvents.collect(BattleQueueCollector(battleQueue)) }

    // Only a seated player whose turn it is in a running game may act; spectators and waiting
    // players see the same screen without move buttons.
    val canAct = !me.isSpectator && state.myTurn && g.status == "running"
    // chosenMode survives phase changes but counts only in attack and fortify while the player can
    // act; in every other case map taps change only selected.
    val mode = if (canAct && g.phase in setOf("attack", "fortify")) chosenMode else ActionMode.NONE
    fun name(id: Int?) = id?.let { map.territories[it]?.name } ?: "?"
    // False for a null id and for a player without a seat, so spectators own nothing.
    fun mine(id: Int?) = id != null && me.seat != null && state.territoryOwner(id) == me.seat
    // Two territories are linked when a lists b as a neighbour or a sea route joins them;
    // adjacency is read only from a's side.
    fun linked(a: Int, b: Int) = map.territories[a]?.adj?.contains(b) == true || map.seaRoutes.any { it.connects(a, b) }
    // The count is reset after the action returns, so the next picker again starts at its maximum.
    fun send(action: suspend () -> Unit) { scope.launch { action(); count = null } }
    val from = selectedFrom.value
    val to = selectedTo.value

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Status line
            Text(
                "Runde ${g.round} · ${PHASES.label(g.phase)} · " +
                    if (state.myTurn) "Du bist am Zug" else "Am Zug: ${state.playerBySeat(g.currentSeat)?.name ?: "–"}",
                style = MaterialTheme.typography.titleMedium,
            )
            // Elapsed seconds are shown as minutes and two-digit seconds, e.g. 125 becomes 2:05; a
            // null time shows a dash.
            Text(
                "Verstärkung: ${g.reinforcements} · Zeit: ${g.elapsedSeconds?.let { "%d:%02d".format(it / 60, it % 60) } ?: "–"}" +
                    " · Zuschauer: ${g.spectatorCount}" + if (me.isSpectator) " · Du schaust zu" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The repository's error stays on screen until OK clears it.
            error?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { vm.repo.clearError() }) { Text("OK") }
                }
            }

            // Map and selection
            Box(Modifier.fillMaxWidth().aspectRatio(1000f / 540f).semantics { contentDescription = "Karte" }) {
                // The source outranks the last tap for the selection mark, and a pending
                // conquest's target outranks the chosen target for the highlight.
                MapCanvas(map, state, selectedId = from ?: selected, highlightId = g.pendingTo ?: to) { tid ->
                    selected = tid
                    // In attack mode every tap on an own land restarts the selection from it,
                    // since an attack target must belong to someone else. In fortify mode only the
                    // first own land becomes the source, and every later tap, own or not, becomes
                    // the target.
                    if (mode != ActionMode.NONE) {
                        if (mine(tid) && (from == null || mode == ActionMode.ATTACK)) {
                            selectedFrom.value = tid; selectedTo.value = null
                        } else if (from != null) selectedTo.value = tid
                    }
                }
            }
            selected?.let { tid ->
                Text("${name(tid)}: ${state.playerBySeat(state.territoryOwner(tid))?.name ?: "frei"} · ${state.territoryTroops(tid)} Truppen")
            }

            // Moves, by phase
            if (canAct) when (g.phase) {
                "pick" -> Button(onClick = { send(PickAction(vm, selected!!)) }, enabled = selected != null && state.territoryOwner(selected!!) == null) {
                    // The button is enabled only for a tapped territory without an owner, which is
                    // why selected!! in its onClick cannot fail.
                    Text("Land wählen")
                }
                "place" -> {
                    // Placing is capped by the reinforcements left; with none left the picker
                    // still shows 1.
                    val c = CountPicker(count, g.reinforcements) { count = it }
                    // mine(selected) is false for null, so selected!! holds whenever the button
                    // can be pressed.
                    Button(onClick = { send { placeTroops(vm, selected!!, c) } }, enabled = mine(selected)) { Text("Truppen setzen") }
                }
                "occupy" -> {
                    Text("Nachrücken: ${name(g.pendingFrom)} → ${name(g.pendingTo)}")
                    // One troop must stay behind, so the cap is the source's troops minus one;
                    // e.g. 4 troops allow moving 1 to 3. Without a pending source the lookup uses
                    // -1, and CountPicker keeps the shown value at 1 or more whatever comes back.
                    val c = CountPicker(count, state.territoryTroops(g.pendingFrom ?: -1) - 1) { count = it }
                    Button(onClick = { send { occupyTerritory(vm, c) } }) { Text("Nachrücken") }
                }
                "attack", "fortify" -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching mode clears both ends, so a source chosen for one kind of move
                        // never carries over to the other. Attacking is offered only in the attack
                        // phase, moving troops in both phases.
                        FilterChip(mode == ActionMode.ATTACK, { chosenMode = ActionMode.ATTACK; selectedFrom.value = null; selectedTo.value = null },
                            { Text("Angreifen") }, enabled = g.phase == "attack")
                        FilterChip(mode == ActionMode.FORTIFY, { chosenMode = ActionMode.FORTIFY; selectedFrom.value = null; selectedTo.value = null },
                            { Text("Verschieben") })
                    }
                    if (mode != ActionMode.NONE) Text("Von: ${from?.let(::name) ?: "eigenes Land tippen"} → Nach: ${to?.let(::name) ?: "Ziel tippen"}")
                    // Shared by both modes: the source must be own, differ from the target, be
                    // linked to it and hold at least 2 troops so that one stays behind.
                    val ready = from != null && to != null && mine(from) && from != to && linked(from, to) && state.territoryTroops(from) >= 2
                    if (mode == ActionMode.ATTACK) {
                        // An attack also needs a target held by someone else.
                        Button(onClick = { send(AttackAction(vm, from!!, to!!, selectedFrom, selectedTo)) }, enabled = ready && !mine(to)) {
                            Text("Angriff!")
                        }
                    }
                    if (mode == ActionMode.FORTIFY) {
                        // Without a source the cap falls back to 1; the button below stays
                        // disabled in that case anyway.
                        val c = CountPicker(count, from?.let { state.territoryTroops(it) - 1 } ?: 1) { count = it }
                        // A fortify move also needs an own target.
                        Button(onClick = { send(FortifyAction(vm, from!!, to!!, c, selectedFrom)) }, enabled = ready && mine(to)) {
                            Text("Truppen verschieben")
                        }
                    }
                }
            }
            // Ending the turn is not offered while picking or occupying; pressing it also drops
            // chosenMode so the next turn starts without a mode.
            if (canAct && g.phase != "pick" && g.phase != "occupy") {
                Button(onClick = { chosenMode = ActionMode.NONE; send { endTurn(vm) } }) { Text("Zug beenden") }
            }

            // Game over
            if (g.status == "finished") {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🏆 ${state.playerBySeat(g.winnerSeat)?.name ?: "?"} hat gewonnen!", style = MaterialTheme.typography.titleLarge)
                        Button(onClick = { vm.leaveSession() }) { Text("Zurück zum Start") }
                    }
                }
            }

            // Panels
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the open panel's chip closes it; tapping another chip switches to that
                // panel.
                listOf(PanelMode.CHAT to "Chat", PanelMode.LOG to "Log", PanelMode.ABANDON to "Länder aufgeben").forEach { (p, label) ->
                    FilterChip(panel == p, { panel = if (panel == p) PanelMode.NONE else p }, { Text(label) })
                }
            }
            when (panel) {
                PanelMode.CHAT -> ChatPanel(vm, state)
                PanelMode.LOG -> {
                    // asReversed lists the newest entries first without copying the log.
                    val log = state.log.asReversed()
                    val content = LogItemContent(log)
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                        items(log.size, LogItemKey({ System.identityHashCode(it) }, log), LogItemContentType(LogItemDefaultKey, log)) { i -> content(this, i) }
                    }
                }
                PanelMode.ABANDON -> {
                    if (state.abandonable.isEmpty()) Text("Kein Land kann aufgegeben werden.")
                    // A territory may offer several targets, and every pair gets its own button,
                    // enabled only on the player's turn; both ids go to abandonGame as strings
                    // under territory and target.
                    state.abandonable.forEach { e ->
                        e.targets.forEach { t ->
                            TextButton(
                                onClick = { send { abandonGame(vm, mapOf("territory" to "${e.territoryId}", "target" to "$t")) } },
                                enabled = canAct,
                            ) { Text("${name(e.territoryId)} aufgeben → ${name(t)}") }
                        }
                    }
                }
                PanelMode.NONE -> Unit
            }

            // Players and sea transits
            Text("Spieler", style = MaterialTheme.typography.titleMedium)
            // Players with a turn order are sorted by it; those without fall back to their seat
            // number.
            state.players.sortedBy { it.turnOrder ?: it.seat }.forEach { p ->
                PlayerLine(
                    p,
                    (p.turnOrder?.let { " · #$it" } ?: "") + " · ${p.lands} Länder · ${p.troops} Truppen" +
                        (if (p.eliminated) " · ausgeschieden" else "") + if (p.seat == g.currentSeat) " · am Zug" else "",
                )
            }
            if (state.seaTransits.isNotEmpty()) Text("Auf See", style = MaterialTheme.typography.titleMedium)
            state.seaTransits.forEach {
                Text("${state.playerBySeat(it.seat)?.name ?: "?"}: ${name(it.from)} → ${name(it.to)}, noch ${it.roundsLeft} Runden")
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Comparing eliminated with false also hides the button when the player's seat has
                // no Player entry, since the comparison is false for null.
                if (!me.isSpectator && g.status == "running" && state.playerBySeat(me.seat)?.eliminated == false) {
                    OutlinedButton(onClick = { confirmForfeit = true }) { Text("Aufgeben") }
                }
                if (me.isHost) OutlinedButton(onClick = { vm.deleteGame() }) { Text("Spiel löschen") }
                OutlinedButton(onClick = { vm.leaveSession() }) { Text("Verlassen") }
            }
        }

        // Only the head of the queue is shown; onFinished drops it, which recomposes with the next
        // battle, so battles play in arrival order.
        battleQueue.value.firstOrNull()?.let { b ->
            BattleOverlay(
                b, me.seat,
                attackerName = state.playerBySeat(b.attacker)?.name ?: "?",
                defenderName = state.playerBySeat(b.defender)?.name ?: "?",
                toName = name(b.to),
                onFinished = { battleQueue.value = battleQueue.value.drop(1) },
            )
        }
    }

    // The dialog sits outside the Box; forfeiting runs only from its confirm button, through send
    // like every other move.
    if (confirmForfeit) {
        AlertDialog(
            onDismissRequest = { confirmForfeit = false },
            confirmButton = { TextButton(onClick = { confirmForfeit = false; send(ForfeitAction(vm)) }) { Text("Ja, aufgeben") } },
            dismissButton = { TextButton(onClick = { confirmForfeit = false }) { Text("Abbrechen") } },
            title = { Text("Aufgeben?") },
            text = { Text("Du scheidest aus dem Spiel aus; deine Länder bleiben stehen.") },
        )
    }
}

/** A count between 1 and max, null meaning max; returns the value shown. */
@Composable
private fun CountPicker(count: Int?, max: Int, onChange: (Int) -> Unit): Int {
    // A null count takes the maximum, and the result is clamped to 1..max with max raised to 1
    // when lower; e.g. max 5 and count 7 show 5, and max 0 shows 1.
    val value = (count ?: max).coerceIn(1, maxOf(1, max))
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onChange(value - 1) }, enabled = value > 1) { Text("−") }
        Text("$value Truppen")
        // The plus button compares with the unraised max, so with a max below 2 neither button is
        // enabled.
        TextButton(onClick = { onChange(value + 1) }, enabled = value < max) { Text("+") }
    }
    // Callers send this clamped value rather than count, so an out-of-range or null count never
    // reaches a move.
    return value
}

/**
 * Lists the game's chat keyed by message id and, for seated players only, a single-line field that
 * sends through sendChat on its own scope.
 */
@Composable
private fun ChatPanel(vm: AppViewModel, state: GameState) {
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    val chat = state.chat
    val content = ChatItemContent(chat, state)
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
        items(chat.size, ChatItemKey({ it.id }, chat), ChatItemContentType(ChatItemDefaultKey, chat)) { i -> content(this, i) }
    }
    if (chat.isEmpty()) Text("Noch keine Nachrichten.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (!state.me.isSpectator) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(message, { message = it }, Modifier.weight(1f), label = { Text("Nachricht") }, singleLine = true)
            // The text is copied and the field cleared before the send starts, which leaves the
            // button disabled until new text is typed.
            TextButton(onClick = { val m = message; message = ""; scope.launch { sendChat(vm, m) } }, enabled = message.isNotBlank()) {
                Text("Senden")
            }
        }
    }
}
