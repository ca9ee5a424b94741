/*
 * Roots the Compose UI, choosing one screen from three observed flows: the view model's session
 * and the repository's map data and game state. Checks run in a fixed order: no session shows the
 * start screen, then it waits for map data, then for state, and finally splits lobby from game by
 * the status string. The update dialog is drawn on top of every screen and is driven by three
 * update flows on the model.
 */
package de.torrilia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Navigation / root
// ---------------------------------------------------------------------------

@Composable
fun AppRoot(vm: AppViewModel) {
    // collectAsState recomposes the root whenever any of these three flows emits.
    val session by vm.session.collectAsState()
    val mapData by vm.repo.mapData.collectAsState()
    val state by vm.repo.state.collectAsState()

    // The first matching branch wins, so a session with map data but no state shows the connect
    // spinner. Delegated properties do not smart-cast, hence the `!!`, which earlier branches
    // already guard.
    when {
        session == null -> StartScreen(vm)
        mapData == null -> LoadingScreen("Lade Kartendaten …")
        state == null -> LoadingScreen("Verbinde mit dem Spiel …")
        // Any status other than exactly "lobby" falls through to the game screen.
        state!!.game.status == "lobby" -> LobbyScreen(vm, state!!)
        else -> GameScreen(vm, mapData!!, state!!)
    }
    // Placed after the when, so the dialog composes over whichever screen is shown.
    UpdateDialog(vm)
}

/** Update-Hinweis: zeigt sich, sobald eine neuere Version gemeldet wird.
 *  Während des Downloads lässt sich der Dialog nicht schließen. */
@Composable
private fun UpdateDialog(model: AppViewModel) {
    val ctx = LocalContext.current
    val info by model.updateInfo.collectAsState()
    val downloading by model.updateDownloading.collectAsState()
    val error by model.updateError.collectAsState()
    // With no update info, nothing below composes.
    if (info == null) return
    // While downloading, both buttons are disabled and a dismiss request (back or outside tap)
    // does nothing.
    AlertDialog(
        onDismissRequest = { if (!downloading) model.dismissUpdate() },
        confirmButton = {
            TextButton(onClick = { model.installUpdate(ctx) }, enabled = !downloading) { Text("Jetzt installieren") }
        },
        dismissButton = { TextButton(onClick = { model.dismissUpdate() }, enabled = !downloading) { Text("Später") } },
        title = { Text("Update verfügbar") },
        text = {
            Column {
                Text("Es gibt eine neuere Version von TorriLia. Jetzt herunterladen und installieren?")
                // The error can show together with the downloading note.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (downloading) {
                    Spacer(Modifier.height(8.dp))
                    Text("Wird heruntergeladen …", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

@Composable
private fun LoadingScreen(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(); Spacer(Modifier.height(12.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
