/*
 * Drives the first screen, where a player creates a game, or looks one up by invite code or from
 * the open-lobby list and then joins or watches it. StartScreen switches between a menu and two
 * forms through a saved StartMode, shows vm.busy as a progress bar and keeps vm.startError on
 * screen until it is dismissed. The forms only gather input and call the view model, and the view
 * model's inviteLookup answer decides what JoinForm offers next. Going back to the menu resets
 * that lookup so an old answer does not reappear.
 */
package de.torrilia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The values that GameInfo.difficulty and GameInfo.startMode carry, with their labels. */
internal val DIFFICULTIES = listOf("easy" to "Leicht", "normal" to "Normal", "hard" to "Schwer")
/**
 * CreateForm takes its defaults from these lists by position: DIFFICULTIES[1] is normal and
 * START_MODES[0] is random.
 */
internal val START_MODES = listOf("random" to "Länder verteilen", "pick" to "Länder wählen")

// ---------------------------------------------------------------------------
// Start: create, look up, join and watch games
// ---------------------------------------------------------------------------

@Composable
fun StartScreen(vm: AppViewModel) {
    // rememberSaveable keeps the chosen screen across configuration changes such as rotation.
    var mode by rememberSaveable { mutableStateOf(StartMode.MENU) }
    val busy by vm.busy.collectAsState()
    val error by vm.startError.collectAsState()
    // The lookup is cleared before returning so that JoinForm opens on the code field again.
    val toMenu = { vm.resetInviteLookup(); mode = StartMode.MENU }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("TorriLia", style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                // The error stays until OK calls clearStartError.
                TextButton(onClick = vm::clearStartError) { Text("OK") }
            }
        }
        when (mode) {
            StartMode.MENU -> StartMenu(vm, busy, onCreate = { mode = StartMode.CREATE }, onJoin = { mode = StartMode.JOIN })
            StartMode.CREATE -> CreateForm(vm, busy, toMenu)
            StartMode.JOIN -> JoinForm(vm, busy, toMenu)
        }
    }
}

@Composable
private fun StartMenu(vm: AppViewModel, busy: Boolean, onCreate: () -> Unit, onJoin: () -> Unit) {
    val lobbies by vm.openLobbies.collectAsState()
    Button(onClick = onCreate, Modifier.fillMaxWidth()) { Text("Spiel erstellen") }
    Button(onClick = onJoin, Modifier.fillMaxWidth()) { Text("Mit Code beitreten") }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Offene Lobbys (${lobbies.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = { vm.refreshOpenLobbies() }) {
            Icon(Icons.Default.Refresh, contentDescription = "Lobbys aktualisieren")
        }
    }
    if (lobbies.isEmpty()) Text("Keine offenen Lobbys.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    lobbies.forEach { lobby ->
        Card(Modifier.fillMaxWidth().clickable(enabled = !busy) { vm.lookupInvite(lobby.inviteCode); onJoin() }) {
            Text("${lobby.hostName} · ${lobby.players}/${lobby.maxPlayers} Spieler", Modifier.padding(16.dp))
        }
    }
}

@Composable
private fun NameField(name: String, onChange: (String) -> Unit) {
    OutlinedTextField(name, onChange, Modifier.fillMaxWidth(), label = { Text("Dein Name") }, singleLine = true)
}

/**
 * Generic over the option value, so the same chips serve any list of (value, label) pairs; a chip
 * is selected when its value equals selected.
 */
@Composable
private fun <T> Choice(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(title, Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleSmall)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun CreateForm(vm: AppViewModel, busy: Boolean, onBack: () -> Unit) {
    // Prefilled from the saved player name; the trimmed name is sent, and the button needs a name
    // that is not blank.
    var name by remember { mutableStateOf(vm.prefs.playerName) }
    var difficulty by remember { mutableStateOf(DIFFICULTIES[1].first) }
    var startMode by remember { mutableStateOf(START_MODES[0].first) }
    Text("Neues Spiel", style = MaterialTheme.typography.titleLarge)
    NameField(name) { name = it }
    Choice("Schwierigkeit", DIFFICULTIES, difficulty) { difficulty = it }
    Choice("Startmodus", START_MODES, startMode) { startMode = it }
    Button(
        onClick = { vm.createGame(name.trim(), difficulty, startMode) },
        Modifier.fillMaxWidth(),
        enabled = !busy && name.isNotBlank(),
    ) { Text("Erstellen") }
    TextButton(onClick = onBack) { Text("Zurück") }
}

@Composable
private fun JoinForm(vm: AppViewModel, busy: Boolean, onBack: () -> Unit) {
    val lookup by vm.inviteLookup.collectAsState()
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(vm.prefs.playerName) }
    Text("Spiel beitreten", style = MaterialTheme.typography.titleLarge)
    // The code field shows only while no lookup answer is held; once one arrives the form switches
    // to that answer until Zurück resets it.
    if (lookup == InviteLookup.Idle) {
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Einladungscode") }, singleLine = true)
        Button(onClick = { vm.lookupInvite(code) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Code prüfen") }
    }
    when (val l = lookup) {
        is InviteLookup.Join -> {
            Text("Spiel von ${l.hostName} · ${l.players}/${l.maxPlayers} Spieler")
            NameField(name) { name = it }
            // Joins with the code from the lookup answer rather than the field, so a code looked
            // up from a lobby card works with the field empty.
            Button(onClick = { vm.joinGame(l.code, name.trim()) }, Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank()) {
                Text("Beitreten")
            }
        }
        is InviteLookup.Spectate -> {
            // A game that already runs can only be watched, and a finished one can still be
            // watched too.
            Text("Spiel von ${l.hostName} " + if (l.running) "läuft bereits: nur Zuschauen." else "ist beendet.")
            NameField(name) { name = it }
            Button(onClick = { vm.spectateGame(l.code, name.trim()) }, Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank()) {
                Text("Zuschauen")
            }
        }
        is InviteLookup.Full -> Text(l.error, color = MaterialTheme.colorScheme.error)
        is InviteLookup.NotFound -> Text(l.error, color = MaterialTheme.colorScheme.error)
        is InviteLookup.AlreadySeated -> Text("Du sitzt bereits in diesem Spiel.")
        // Idle needs nothing here, since the code field above covers it.
        InviteLookup.Idle -> Unit
    }
    TextButton(onClick = onBack) { Text("Zurück") }
}
