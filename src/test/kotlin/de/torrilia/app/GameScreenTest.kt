/*
 * UI tests of each in-game action on the six-land map. The harness deals a two-player game, and
 * the test taps lands and buttons and waits for the info line, dialog or log text that the
 * server's answer produces. Some moves go straight through the API, to set up a board or to act
 * for the other player.
 */
package de.torrilia.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameScreenTest : AppHarness() {
    @Test
    fun pick() {
        val (ana, bo) = game("pick")
        // In pick mode the first seat in turn order picks first. If that is Bo, Bo takes Alba so
        // that the turn passes to Ana.
        if (!anaToMove(ana)) api("action" to "pick", "t" to bo, "territory" to "1")
        resume(ana)
        tapLand(2)
        tap("Land wählen")
        waitFor("Borgo: Ana · 1 Truppen")
    }

    @Test
    fun place() {
        dealt()
        tapLand(2)
        tap("Truppen setzen")
        // A dealt land holds 1 troop. All 3 reinforcements go on Borgo, and using up the last one
        // moves the server to the attack phase, so "Angreifen" appears.
        waitFor("Borgo: Ana · 4 Truppen")
        waitFor("Angreifen")
    }

    @Test
    fun attackShowsTheBattleAndItsResult() {
        val (ana, _) = dealt()
        place(ana, 2, 3)
        tap("Angreifen")
        tapLand(2)
        tapLand(1)
        tap("Angriff!")
        waitFor(" von ")
        await("the battle's result") { seen("Gewonnen!") || seen("Verloren!") }
        await("the overlay to close") { !seen("Gewonnen!") && !seen("Verloren!") }
    }

    @Test
    fun aTapBesideEveryTerritorySelectsNothing() {
        dealt()
        mapShown()
        rule.onNodeWithContentDescription("Ansicht zurücksetzen").performClick()
        // Point (20, 520) lies far from every land centre; the nearest is Corvo at (240, 330).
        tapMap(20f, 520f)
        settle()
        assertFalse(vm.mapDataOrNull()!!.territories.values.any { seen("${it.name}: ") })
        tapMap(150f + 20f, 150f) // within the hit radius of Alba
        waitFor("Alba: Bo")
    }

    @Test
    fun occupyAfterAConquest() {
        val (ana, _) = dealt()
        place(ana, 2, 3)
        api("action" to "attack", "t" to ana, "from" to "2", "to" to "1")
        waitFor("Nachrücken: Borgo → Alba")
        tap("Nachrücken")
        await("the occupation") { !seen("Nachrücken: ") }
        tapLand(2)
        waitFor("Borgo: Ana · 1 Truppen")
        assertEquals("attack", state(ana).getJSONObject("game").getString("phase"))
    }

    @Test
    fun fortifyOverASeaRouteShowsTheTransit() {
        val (ana, _) = dealt()
        place(ana, 3, 3)
        tap("Verschieben")
        tapLand(3)
        // Fenno is also Ana's in this deal, and it is not adjacent to Corvo. The move therefore
        // rides the two-round sea route as a transit, and Corvo keeps only 1 of its 4 troops.
        tapLand(6)
        tap("Truppen verschieben")
        waitFor("Ana: Corvo → Fenno, noch 2 Runden")
        tapLand(3)
        waitFor("Corvo: Ana · 1 Truppen")
    }

    @Test
    fun endTurn() {
        dealt()
        tap("Zug beenden")
        waitFor("Am Zug: Bo")
        assertFalse(seen("Zug beenden"))
    }

    @Test
    fun forfeitAfterConfirmation() {
        dealt()
        tap("Aufgeben")
        tap("Abbrechen")
        tap("Aufgeben")
        tap("Ja, aufgeben")
        waitFor("Bo hat gewonnen!")
        assertTrue(seen("ausgeschieden") && seen("Beendet"))
        assertFalse(seen("am Zug"))
    }

    @Test
    fun chat() {
        val (_, bo) = dealt()
        tap("Chat")
        type("Nachricht", "Hallo Bo")
        tap("Senden")
        waitFor("Ana: Hallo Bo")
        api("action" to "chat", "t" to bo, "message" to "Hallo Ana")
        waitFor("Bo: Hallo Ana")
    }

    @Test
    fun log() {
        dealt()
        tap("Log")
        // This log line comes only from the server's pick action.
        waitFor("Ana wählt Borgo.")
    }

    @Test
    fun abandon() {
        val (ana, _) = dealt()
        tap("Länder aufgeben")
        tap("Corvo aufgeben → Borgo")
        await("Corvo given up") { !seen("Borgo aufgeben → Corvo") }
        tapLand(3)
        waitFor("Corvo: frei · 0 Truppen")
        // Territory index 1 is Borgo, since lands are listed from id 1. Borgo held 1 troop and
        // gains Corvo's 1, giving 2.
        assertEquals(2, state(ana).getJSONArray("territories").getJSONObject(1).getInt("troops"))
    }

    @Test
    fun theWinnerShows() {
        val (_, bo) = dealt()
        api("action" to "forfeit", "t" to bo)
        waitFor("Ana hat gewonnen!")
        tap("Zurück zum Start")
        waitFor("Spiel erstellen")
        assertEquals(null, app.prefs.lastToken)
    }

    @Test
    fun aRefusedMoveShowsItsError() {
        val (ana, _) = dealt()
        tapLand(2)
        waitFor("Truppen setzen")
        place(ana, 2, 3) // the same move from elsewhere, before the app has polled
        tap("Truppen setzen")
        // The placement made elsewhere used up the reinforcements and switched the phase, so the
        // server names the current phase, attack, in its refusal.
        waitFor("Das geht in dieser Phase nicht (attack).")
        tap("OK")
        await("the error to close") { !seen("Das geht in dieser Phase nicht") }
    }
}
