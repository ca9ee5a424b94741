package de.torrilia.app

import org.junit.Assert.assertEquals
import org.junit.Test

class StartScreenTest : AppHarness() {
    @Test
    fun appStartsWithOpenLobbies() {
        game(start = false)
        app.prefs.lastToken = null
        launch()
        waitFor("Ana · 2/4 Spieler")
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
}
