/*
 * Shows the waiting room of a game before it starts and holds small helpers the game screen
 * reuses. LobbyScreen reads the game and its players from the passed GameState, watches vm.busy
 * and the repository's error, and offers copying the invite code, sharing the invite link,
 * starting the game and leaving. Only the host may start, and only once the player count reaches
 * minPlayers; when the host leaves, the game is deleted. PlayerLine draws a coloured dot with a
 * name line, and GameScreen reuses it with extra detail.
 */
package de.torrilia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.torrilia.app.data.GameState
import de.torrilia.app.data.Player
import kotlinx.coroutines.launch

/** The label of a value from a list of (value, label) pairs, or the value itself. */
internal fun List<Pair<String, String>>.label(value: String) = firstOrNull { it.first == value }?.second ?: value

// ---------------------------------------------------------------------------
// Lobby: the waiting room of a game.
// ---------------------------------------------------------------------------

@Composable
fun LobbyScreen(vm: AppViewModel, state: GameState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy by vm.busy.collectAsState()
    val error by vm.repo.error.collectAsState()
    val g = state.game
    // Counts everyone in the player list, the host included; e.g. with minPlayers 2 a host waiting
    // alone cannot start.
    val canStart = state.players.size >= g.minPlayers

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The host is the first player flagged isHost, or "?" when none is.
        Text("Lobby von ${state.players.firstOrNull { it.isHost }?.name ?: "?"}", style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Code: ${g.inviteCode}", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            IconButton(onClick = { copyCode(ctx, g.inviteCode) }, content = LobbyScreenLambdas.copyCodeIcon)
        }
        OutlinedButton(onClick = { shareLink(ctx, g.inviteLink) }, content = LobbyScreenLambdas.shareLinkLabel)
        Text("Spieler: ${state.players.size} (mindestens ${g.minPlayers}, höchstens ${g.maxPlayers})", style = MaterialTheme.typography.titleMedium)
        state.players.forEach { PlayerLine(it) }
        Text("Zuschauer: ${g.spectatorCount}")
        Text("Schwierigkeit: ${DIFFICULTIES.label(g.difficulty)} · Startmodus: ${START_MODES.label(g.startMode)}")
        Text(if (g.lobbyLocked) "Lobby gesperrt" else "Lobby offen")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.me.isSpectator) Text("Du schaust zu.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (state.me.isHost) {
            if (!canStart) Text("Warte auf mindestens ${g.minPlayers} Spieler …", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Disabled while busy; the start request runs on the screen's coroutine scope.
            Button(
                onClick = { scope.launch { vm.repo.perform("start") } },
                Modifier.fillMaxWidth(),
                enabled = canStart && !busy,
                content = LobbyScreenLambdas.startGameLabel,
            )
        }
        // The host leaves by deleting the game, everyone else by leaving the session; both wait
        // while busy.
        OutlinedButton(
            onClick = { if (state.me.isHost) vm.deleteGame() else vm.leaveSession() },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            content = LobbyScreenLambdas.leaveLabel,
        )
    }
}

/**
 * Where parseColorOrNull gives null the dot is grey; detail is appended right after the name and
 * host mark, so callers bring their own separators.
 */
@Composable
internal fun PlayerLine(p: Player, detail: String = "") {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(14.dp).background(parseColorOrNull(p.color) ?: Color.Gray, CircleShape))
        Text(p.name + (if (p.isHost) " (Host)" else "") + detail)
    }
}

private fun copyCode(ctx: Context, code: String) {
    // getSystemService may return null, and then nothing is copied; the clip's label names the
    // content for the system.
    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Einladungscode", code))
}

private fun shareLink(ctx: Context, link: String) {
    // Offers the link as plain text through the system chooser, so the user picks the app that
    // shares it.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    ctx.startActivity(Intent.createChooser(send, "Link teilen"))
}
