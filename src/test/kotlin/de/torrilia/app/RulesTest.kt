/*
 * Unit tests of the parsers behind the screens (map, open lobbies, game state, battle queues), of
 * the repository's battle events, of Prefs, and of the trust manager with embedded certificates.
 * The parsers get literal JSON, while the repository test drives a live game through the harness.
 */
package de.torrilia.app

import de.torrilia.app.data.AbandonableEntry
import de.torrilia.app.data.AnimRound
import de.torrilia.app.data.OpenLobby
import de.torrilia.app.data.SeaRoute
import de.torrilia.app.data.Territory
import de.torrilia.app.net.ApiClient
import de.torrilia.app.net.GameRepository
import de.torrilia.app.net.Prefs
import de.torrilia.app.net.ResilientTrustManager
import de.torrilia.app.net.parseCertificate
import de.torrilia.app.net.parseGameState
import de.torrilia.app.net.parseMap
import de.torrilia.app.net.parseOpenLobbies
import de.torrilia.app.net.toAnimBattles
import java.security.KeyStore
import java.security.cert.CertificateException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppHarness() {
    @Test
    fun parseMapKeepsContinentAdjacencyAndSeaRoutes() {
        val map = parseMap("""{"territories": {"3": {"name": "Corvo", "continent": 1, "x": 240, "y": 330.5, "adj": [1, 2]}},
            "continents": {"1": {"name": "Nordmark", "bonus": 2, "color": "#4C8BF5"}}, "seaRoutes": [[3, 6, 2]]}""")
        assertEquals(Territory(3, "Corvo", 1, 240f, 330.5f, listOf(1, 2)), map.territories[3])
        assertEquals("Nordmark", map.continents[1]!!.name)
        assertEquals(listOf(SeaRoute(3, 6, 2)), map.seaRoutes)
        // A sea route needs three numbers, so a pair must make parseMap throw.
        assertThrows(Exception::class.java) { parseMap("""{"territories": {}, "continents": {}, "seaRoutes": [[3, 6]]}""") }
    }

    @Test
    fun parseOpenLobbiesAppliesTheSharedLimitAndDefaults() {
        // A lobby that gives only its code gets host "?", 0 players and a limit of 6.
        assertEquals(listOf(OpenLobby("AB12CD", "?", 0, 6)), parseOpenLobbies(JSONObject("""{"open_lobbies": [{"invite_code": "AB12CD"}]}""")))
        // A top-level max_players replaces that limit for every lobby.
        assertEquals(2, parseOpenLobbies(JSONObject("""{"max_players": 2, "open_lobbies": [{"invite_code": "X"}]}"""))[0].maxPlayers)
        assertEquals(emptyList<OpenLobby>(), parseOpenLobbies(JSONObject("{}")))
    }

    private val stateJson = """{"game": {"status": "running", "phase": "place", "current_seat": 0, "round": 1,
        "reinforcements": 3, "pending_from": null, "version": 1},
        "players": [{"seat": 0, "name": "Ana"}], "territories": [{"id": 1, "owner": null, "troops": 0}, {"id": 2, "owner": 0, "troops": 3}],
        "me": {"seat": 0, "name": "Ana"}, "battle": null, "abandonable": [{"id": 2, "targets": [3]}]}"""

    @Test
    fun parseGameStateTellsNullsAndMissingKeysFromSeatZero() {
        val s = parseGameState(stateJson)
        assertEquals(0, s.game.currentSeat)
        // pending_from is present but null and winner_seat is absent; both must give null, while
        // current_seat 0 stays 0.
        assertNull(s.game.pendingFrom)
        assertNull(s.game.winnerSeat)
        assertNull(s.battle)
        assertNull(s.territoryOwner(1))
        assertEquals(0, s.territoryOwner(2))
        assertTrue(s.myTurn)
        assertEquals(listOf(AbandonableEntry(2, listOf(3))), s.abandonable)
        assertEquals(emptyList<Any>(), s.chat + s.log + s.seaTransits)
        val spectator = parseGameState(stateJson.replace("\"me\": {\"seat\": 0", "\"me\": {\"seat\": null"))
        // A null own seat means it is not this device's turn, even while current_seat is 0.
        assertEquals(false, spectator.myTurn)
        assertThrows(Exception::class.java) { parseGameState(stateJson.replace("\"players\"", "\"people\"")) }
    }

    @Test
    fun toAnimBattlesFlattensQueuesAndSkipsBattlesWithoutIdOrRounds() {
        val round = """{"att": [6, 3], "def": [5], "attLoss": 0, "defLoss": 1, "attLeft": 3, "defLeft": 0}"""
        // The queue mixes a full battle b1, a nested queue with b2 whose second round is the
        // number 7, a numeric id 3, b4 with empty rounds and b5 with no rounds key. Only b1 and b2
        // may survive, and b2 keeps one round.
        val s = parseGameState(stateJson.replace("\"battle\": null", """"battle": {"type": "queue", "items": [
            {"id": "b1", "from": 2, "to": 1, "attacker": 0, "defender": 1, "rounds": [$round], "attLoss": 0, "defLoss": 1, "conquered": true},
            {"type": "queue", "items": [{"id": "b2", "rounds": [$round, 7]}]},
            {"id": 3, "rounds": [$round]}, {"id": "b4", "rounds": []}, {"id": "b5"}]}"""))
        val battles = s.battle!!.toAnimBattles()
        assertEquals(listOf("b1", "b2"), battles.map { it.id })
        assertEquals(listOf(AnimRound(listOf(6, 3), listOf(5), 0, 1, 3, 0)), battles[0].rounds)
        assertEquals(listOf(2, 1, 0, 1, 0, 1, 1), with(battles[0]) { listOf(from, to, attacker, defender, attLoss, defLoss, rounds.size) })
        assertTrue(battles[0].conquered)
        assertEquals(1, battles[1].rounds.size)
    }

    @Test
    fun theRepositoryEmitsEachNewBattleOnceAfterTheFirstSnapshotSeeds() = runBlocking {
        val (ana, bo) = dealt()
        place(ana, 2, 3)
        api("action" to "attack", "t" to ana, "from" to "2", "to" to "1")
        // Ana's attack made battle b1 on the server before the repository existed, so the first
        // refresh only seeds and must emit nothing.
        val repo = GameRepository(ApiClient(app.prefs))
        val seen = mutableListOf<String>()
        val collector = launch { repo.battleEvents.collect { seen.add(it.id) } }
        // Under runBlocking the launched collector runs only once the test yields, so it is
        // already collecting before the first refresh.
        yield()
        repo.refreshOnce(ana)
        assertEquals(emptyList<String>(), seen)
        api("action" to "occupy", "t" to ana, "count" to "1")
        api("action" to "end_turn", "t" to ana)
        place(bo, 4, 3)
        // The server numbers battles b1, b2 and so on per server instance, so Bo's attack is b2.
        api("action" to "attack", "t" to bo, "from" to "4", "to" to "6")
        repo.refreshOnce(ana)
        // The second refresh finds no new battle, so b2 must appear once, not twice.
        repo.refreshOnce(ana)
        // This yield gives the collector a turn to record what was emitted before it is cancelled.
        yield()
        collector.cancel()
        assertEquals(listOf("b2"), seen)
    }

    @Test
    fun prefsKeepTheDeviceIdAndClearOnlyTheSession() {
        val prefs = Prefs(app)
        val id = prefs.deviceId
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        prefs.lastToken = "t"
        prefs.lastIsSpectator = true
        prefs.playerName = "Ana"
        // clearSession drops only the token and the spectator flag. A fresh Prefs on the same
        // context must still read the device id and the name.
        prefs.clearSession()
        val again = Prefs(app)
        assertEquals(id, again.deviceId)
        assertNull(again.lastToken)
        assertEquals(false, again.lastIsSpectator)
        assertEquals("Ana", again.playerName)
    }

    @Test
    fun aChainThatOnlyAnEmbeddedAnchorTrustsPasses() {
        fun pem(name: String) = parseCertificate(javaClass.getResource("/trust/$name")!!.readText())
        val chain = arrayOf(pem("leaf.pem"))
        // Only the leaf is sent, so checkServerTrusted returning without an exception means the
        // embedded ca.pem anchored it.
        ResilientTrustManager(listOf(pem("ca.pem"))).checkServerTrusted(chain, "ECDHE_ECDSA")
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        val expected = assertThrows(CertificateException::class.java) { system.checkServerTrusted(chain, "ECDHE_ECDSA") }
        val thrown = assertThrows(CertificateException::class.java) {
            ResilientTrustManager(emptyList()).checkServerTrusted(chain, "ECDHE_ECDSA")
        }
        assertSame(expected.javaClass, thrown.javaClass)
        // With no embedded anchors, the failure must match the platform's default trust manager in
        // exception class and message.
        assertEquals(expected.message, thrown.message)
    }
}
