/*
 * Tests of the start screen: creating a game, and looking up an invite code typed by hand or taken
 * from the open-lobby list. Each test then follows the app to joining, watching, resuming or an
 * error.
 */
package de.torrilia.app

import de.torrilia.app.ui.InviteLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartScreenTest : AppHarness() {
    /**
     * Bo hosts on device "bo", and each extra name joins with itself as its device, so every seat
     * has its own device.
     */
    private fun hostedByBo(vararg others: String): String {
        val code = create("Bo", "bo").getString("invite_code")
        others.forEach { api("action" to "join_game", "invite" to code, "name" to it, "device" to it) }
        return code
    }

    private fun lookUp(code: String) {
        tap("Mit Code beitreten")
        type("Einladungscode", code)
        tap("Code prüfen")
    }

    @Test
    fun createGame() {
        launch()
        tap("Spiel erstellen")
        type("Dein Name", "Ana")
        tap("Länder wählen")
        tap("Erstellen")
        waitFor("Lobby von Ana")
        waitFor("Startmodus: Länder wählen")
        assertEquals("Ana", app.prefs.playerName)
    }

    @Test
    fun joinByCode() {
        val code = hostedByBo()
        launch()
        // The server trims and upper-cases the code before matching, so a lower-case entry must
        // still find the game.
        lookUp(code.lowercase())
        waitFor("Spiel von Bo · 1/4 Spieler")
        type("Dein Name", "Ana")
        tap("Beitreten")
        waitFor("Lobby von Bo")
        waitFor("Ana")
        assertFalse(app.prefs.lastIsSpectator)
    }

    @Test
    fun watchByCode() {
        val code = hostedByBo("Cy")
        // A lookup from Bo's device returns his seat's token, which lets the host start the game
        // with two players.
        api("action" to "start", "t" to api("action" to "lookup_invite", "invite" to code, "device" to "bo").getString("token"))
        launch()
        lookUp(code)
        waitFor("Spiel von Bo läuft bereits")
        type("Dein Name", "Ana")
        tap("Zuschauen")
        waitFor("Du schaust zu")
        // spectator_count counts members without a seat, so Ana watching makes 1.
        waitFor("Zuschauer: 1")
        assertFalse(seen("Zug beenden") || seen("Aufgeben"))
        assertTrue(app.prefs.lastIsSpectator)
    }

    @Test
    fun aFullGameAndAnUnknownCodeShowTheirErrors() {
        // Bo plus three others reach the limit of 4, so the lookup answers with mode full and this
        // error.
        val code = hostedByBo("Cy", "Di", "Ed")
        launch()
        lookUp(code)
        waitFor("Das Spiel ist voll.")
        tap("OK")
        tap("Zurück")
        lookUp("NOSUCH")
        waitFor("Einladungscode unbekannt.")
    }

    @Test
    fun aCodeOfAGameWhereThisDeviceSitsResumesIt() {
        val (ana, _) = game(start = false)
        val code = state(ana).getJSONObject("game").getString("invite_code")
        launch()
        lookUp(code)
        waitFor("Lobby von Ana")
        // A lookup from a device that already sits in the game returns that seat's existing token
        // instead of offering to join.
        assertEquals(ana, app.prefs.lastToken)
    }

    @Test
    fun anOpenLobbyFromTheListJoins() {
        hostedByBo()
        launch()
        tap("Bo · 1/4 Spieler")
        waitFor("Spiel von Bo · 1/4 Spieler")
        type("Dein Name", "Ana")
        tap("Beitreten")
        waitFor("Lobby von Bo")
    }

    @Test
    fun aBlankCodeSendsNothing() {
        launch()
        lookUp("  ")
        settle()
        assertNull(vm.startError.value)
        assertEquals(InviteLookup.Idle, vm.inviteLookup.value)
    }
}
