/*
 * Tests of the lobby screen for host and guest. Lobbies are made through the API and the app
 * resumes a token; each test then checks the roster, the start rule, the clipboard, the share
 * intent or leaving.
 */
package de.torrilia.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LobbyScreenTest : AppHarness() {
    /** Ana's lobby (this device, the host), resumed by the app; Bo not yet there. */
    private fun anasLobby(): Pair<String, String> {
        // Creating the game with this device's id makes the app the host at seat 0.
        val ana = create("Ana", app.prefs.deviceId)
        resume(ana.getString("token"))
        waitFor("Lobby von Ana")
        return ana.getString("token") to ana.getString("invite_code")
    }

    @Test
    fun theHostSeesASecondPlayerArriveAndStarts() {
        val (_, code) = anasLobby()
        waitFor("Spieler: 1")
        api("action" to "join_game", "invite" to code, "name" to "Bo", "device" to "bo")
        waitFor("Spieler: 2")
        tap("Spiel starten")
        waitFor("Runde 1")
        waitFor("Bo")
    }

    @Test
    fun theStartIsRefusedWhileTooFewPlayersSit() {
        anasLobby()
        waitFor("Warte auf mindestens 2 Spieler")
        // The server needs at least 2 players, so with Ana alone the button stays disabled.
        rule.onNodeWithText("Spiel starten").assertIsNotEnabled()
    }

    @Test
    fun copyPutsTheCodeOnTheClipboard() {
        val (_, code) = anasLobby()
        rule.onNodeWithContentDescription("Code kopieren").performClick()
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shareSendsTheLink() {
        val (_, code) = anasLobby()
        tap("Link teilen")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The link has the same shape as the invite_link the server reports in each state.
        assertEquals("${server.url}/?invite=$code", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aGuestLeaves() {
        val host = create("Bo", "bo")
        // Bo hosts from another device and Ana joins as a guest, so her token holds a non-host
        // seat.
        resume(api("action" to "join_game", "invite" to host.getString("invite_code"), "name" to "Ana", "device" to "x").getString("token"))
        waitFor("Lobby von Bo")
        tap("Verlassen")
        waitFor("Bo · 2/4 Spieler")
        assertNull(app.prefs.lastToken)
    }

    @Test
    fun theHostDeletesTheGame() {
        val (ana, _) = anasLobby()
        tap("Verlassen")
        waitFor("Spiel erstellen")
        assertNull(app.prefs.lastToken)
        // Once the host has deleted the game, the server refuses Ana's old token with this
        // message.
        assertEquals("Das Spiel wurde gelöscht.", state(ana).getString("error"))
    }
}
