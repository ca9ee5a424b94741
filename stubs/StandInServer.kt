// Stand-in for the game's web server (api.php, version.txt, downloads/game.apk), which can't be had here.
// It is not the real server: a plain in-process HTTP server on a free port of 127.0.0.1 that keeps its
// games in memory and plays the plainest rules that let each of the app's actions show its result.
// No computer players, no timers. pointAppHere() sets torrilia.baseUrl and torrilia.websiteUrl to it.
package de.torrilia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

private class Land(val id: Int, val name: String, val continent: Int, val x: Int, val y: Int, val adj: List<Int>)

private val LANDS = listOf(
    Land(1, "Alba", 1, 150, 150, listOf(2, 3)), Land(2, "Borgo", 1, 330, 130, listOf(1, 3, 4)),
    Land(3, "Corvo", 1, 240, 330, listOf(1, 2)), Land(4, "Dalia", 2, 660, 180, listOf(2, 5, 6)),
    Land(5, "Esker", 2, 860, 170, listOf(4, 6)), Land(6, "Fenno", 2, 760, 400, listOf(4, 5)),
)
private val CONTINENTS = mapOf(1 to Triple("Nordmark", 2, "#4C8BF5"), 2 to Triple("Südland", 2, "#E0A030"))
/** Corvo and Fenno are linked by a sea route of two rounds. */
private val SEA_ROUTES = listOf(Triple(3, 6, 2))
private val COLORS = listOf("#E63946", "#457B9D", "#2A9D8F", "#F4A261")
private const val MIN_PLAYERS = 2
private const val MAX_PLAYERS = 4
private const val MAX_BATTLES = 8

private class Refused(val status: Int, message: String) : Exception(message)
private fun refuse(message: String, status: Int = 400): Nothing = throw Refused(status, message)

private class Player(val seat: Int, val name: String, val device: String) {
    var eliminated = false
    var orderRoll: Int? = null
    var turnOrder: Int? = null
}

/** A seated player (seat) or a spectator (seat null) holding a token. */
private class Member(val game: Game, val seat: Int?, val name: String)

private class Transit(val seat: Int, val from: Int, val to: Int, val count: Int, val duration: Int, var roundsLeft: Int)

private class Game(val code: String, val difficulty: String, val startMode: String) {
    val players = mutableListOf<Player>()
    val members = mutableMapOf<String, Member>()
    var status = "lobby"
    var phase = "lobby"
    var currentSeat: Int? = null
    var round = 0
    var reinforcements = 0
    var pendingFrom: Int? = null
    var pendingTo: Int? = null
    var winner: Int? = null
    var version = 1
    var startedAt: Long? = null
    var deleted = false
    val owner = mutableMapOf<Int, Int?>()
    val troops = mutableMapOf<Int, Int>()
    val transits = mutableListOf<Transit>()
    val battles = mutableListOf<JSONObject>()
    val log = mutableListOf<JSONObject>()
    val chat = mutableListOf<JSONObject>()

    fun name(seat: Int?) = players.firstOrNull { it.seat == seat }?.name ?: "niemand"
    fun lands(seat: Int) = owner.count { it.value == seat }
    fun connected(a: Int, b: Int) = LANDS.first { it.id == a }.adj.contains(b)
    fun bySea(a: Int, b: Int) = SEA_ROUTES.firstOrNull { (x, y) -> (x == a && y == b) || (x == b && y == a) }
    fun order() = players.filter { !it.eliminated }.sortedBy { it.turnOrder }
    fun addLog(message: String) {
        log.add(JSONObject().put("message", message).put("created_at", now()))
    }
}

private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

class StandInServer(private val versionCode: Int = 1, private val random: Random = Random.Default) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val games = mutableListOf<Game>()
    private val tokens = mutableMapOf<String, Member>()
    private var battleCount = 0
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    /** Points the app's settings (read when ApiClient and AppViewModel are created) at this server. */
    fun pointAppHere() {
        System.setProperty("torrilia.baseUrl", url)
        System.setProperty("torrilia.websiteUrl", url)
    }

    override fun close() = http.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            // The APK path is answered with a short plain-text body rather than an installable
            // package, so an update the app downloads from this server cannot be installed.
            when (ex.requestURI.path) {
                "/version.txt" -> 200 to "$versionCode\n"
                "/downloads/game.apk" -> 200 to "stand-in apk"
                "/api.php" -> 200 to api(params(ex)).toString()
                else -> 404 to "not found"
            }
        } catch (e: Refused) {
            e.status to JSONObject().put("error", e.message).toString()
        } catch (e: Exception) {
            500 to JSONObject().put("error", "Serverfehler: $e").toString()
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val raw = listOfNotNull(ex.requestURI.rawQuery, ex.requestBody.readBytes().decodeToString())
        return raw.flatMap { it.split('&') }.filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    private fun api(p: Map<String, String>): JSONObject = when (val action = p["action"]) {
        "map" -> mapJson()
        "meta" -> JSONObject().put("max_players", MAX_PLAYERS).put("open_lobbies", JSONArray(
            games.filter { !it.deleted && it.status == "lobby" }.map {
                JSONObject().put("invite_code", it.code).put("host_name", it.players[0].name).put("players", it.players.size)
            }))
        "lookup_invite" -> lookup(game(p["invite"]), p["device"].orEmpty())
        "create_game" -> name(p).let { name ->
            val g = Game(newCode(), p["difficulty"] ?: "normal", p["start_mode"] ?: "random").also { games.add(it) }
            seat(g, name, p["device"].orEmpty()).also { g.addLog("$name hat das Spiel erstellt.") }
        }
        "join_game" -> game(p["invite"]).let { g ->
            if (g.status != "lobby") refuse("Das Spiel läuft bereits.")
            if (g.players.size >= MAX_PLAYERS) refuse("Das Spiel ist voll.")
            if (g.players.any { it.device == p["device"] }) refuse("Du sitzt schon in diesem Spiel.")
            seat(g, name(p), p["device"].orEmpty()).also { g.addLog("${name(p)} ist beigetreten."); g.version++ }
        }
        "spectate_game" -> game(p["invite"]).let { g ->
            JSONObject().put("token", token(Member(g, null, name(p)))).also { g.version++ }
        }
        "delete_game" -> member(p).let { m ->
            if (m.seat != 0) refuse("Nur der Host kann das Spiel löschen.", 403)
            m.game.deleted = true
            JSONObject().put("ok", true)
        }
        "state" -> stateJson(member(p))
        else -> member(p).let { m ->
            play(m, action.orEmpty(), p)
            m.game.version++
            stateJson(m)
        }
    }

    private fun name(p: Map<String, String>) = p["name"]?.trim()?.takeIf { it.isNotEmpty() } ?: refuse("Bitte einen Namen angeben.")
    private fun game(code: String?) = games.firstOrNull { !it.deleted && it.code == code?.trim()?.uppercase() }
        ?: refuse("Einladungscode unbekannt.", 404)
    private fun newCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return String(CharArray(6) { chars[random.nextInt(chars.length)] })
    }
    private fun token(m: Member) = String.format("%016x%016x", random.nextLong(), random.nextLong()).also { tokens[it] = m; m.game.members[it] = m }
    private fun seat(g: Game, name: String, device: String): JSONObject {
        val p = Player(g.players.size, name, device).also { g.players.add(it) }
        return JSONObject().put("token", token(Member(g, p.seat, name))).put("invite_code", g.code)
    }

    private fun member(p: Map<String, String>): Member {
        val m = tokens[p["t"]] ?: refuse("Unbekanntes Token.", 401)
        if (m.game.deleted) refuse("Das Spiel wurde gelöscht.", 410)
        return m
    }

    private fun lookup(g: Game, device: String): JSONObject {
        val host = g.players[0].name
        val seated = g.players.firstOrNull { it.device == device }
        return when {
            seated != null -> JSONObject().put("mode", "already_seated")
                .put("token", g.members.entries.first { it.value.seat == seated.seat }.key)
            g.status != "lobby" -> JSONObject().put("mode", "spectate").put("host_name", host)
                .put("already_running", g.status == "running")
            g.players.size >= MAX_PLAYERS -> JSONObject().put("mode", "full").put("error", "Das Spiel ist voll.")
            else -> JSONObject().put("mode", "join").put("host_name", host).put("players", g.players.size)
                .put("max_players", MAX_PLAYERS)
        }
    }

    // ---------- Rules ----------

    private fun play(m: Member, action: String, p: Map<String, String>) {
        val g = m.game
        val seat = m.seat ?: refuse("Zuschauer können nicht mitspielen.")
        fun int(key: String) = p[key]?.toIntOrNull() ?: refuse("Parameter $key fehlt.")
        fun mine(id: Int) = if (g.owner[id] == seat) id else refuse("Das Land gehört dir nicht.")
        when (action) {
            "chat" -> {
                val text = p["message"]?.trim().orEmpty().ifEmpty { refuse("Leere Nachricht.") }
                g.chat.add(JSONObject().put("id", g.chat.size + 1).put("seat", seat).put("message", text).put("time", now()))
                return
            }
            "start" -> return start(g, seat)
            "forfeit" -> return forfeit(g, seat)
        }
        if (g.status != "running") refuse("Das Spiel läuft nicht.")
        if (seat != g.currentSeat) refuse("Du bist nicht am Zug.")
        fun phase(vararg allowed: String) { if (g.phase !in allowed) refuse("Das geht in dieser Phase nicht (${g.phase}).") }
        when (action) {
            "pick" -> {
                phase("pick")
                val id = int("territory")
                if (!g.owner.containsKey(id) || g.owner[id] != null) refuse("Dieses Land ist nicht frei.")
                g.owner[id] = seat; g.troops[id] = 1
                g.addLog("${g.name(seat)} wählt ${landName(id)}.")
                val order = g.order()
                val next = order[(order.indexOfFirst { it.seat == seat } + 1) % order.size].seat
                if (g.owner.values.any { it == null }) g.currentSeat = next
                else beginTurn(g, order.first().seat)
            }
            "place" -> {
                phase("place")
                val id = mine(int("territory")); val count = int("count")
                if (count < 1 || count > g.reinforcements) refuse("Du kannst 1 bis ${g.reinforcements} Truppen setzen.")
                g.troops[id] = g.troops.getValue(id) + count
                g.reinforcements -= count
                if (g.reinforcements == 0) g.phase = "attack"
                g.addLog("${g.name(seat)} setzt $count Truppen auf ${landName(id)}.")
            }
            "attack" -> { phase("attack"); attack(g, seat, mine(int("from")), int("to")) }
            "occupy" -> {
                phase("occupy")
                val from = g.pendingFrom!!; val to = g.pendingTo!!; val count = int("count")
                if (count < 1 || count > g.troops.getValue(from) - 1) refuse("Du kannst 1 bis ${g.troops.getValue(from) - 1} Truppen nachziehen.")
                g.troops[from] = g.troops.getValue(from) - count; g.troops[to] = g.troops.getValue(to) + count
                g.pendingFrom = null; g.pendingTo = null; g.phase = "attack"
                g.addLog("${g.name(seat)} zieht $count Truppen nach ${landName(to)}.")
            }
            "fortify" -> {
                phase("attack", "fortify")
                val from = mine(int("from")); val to = mine(int("to")); val count = int("count")
                if (count < 1 || count > g.troops.getValue(from) - 1) refuse("Du kannst 1 bis ${g.troops.getValue(from) - 1} Truppen verschieben.")
                val route = g.bySea(from, to)
                when {
                    g.connected(from, to) -> g.troops[to] = g.troops.getValue(to) + count
                    route != null -> g.transits.add(Transit(seat, from, to, count, route.third, route.third))
                    else -> refuse("Diese Länder sind nicht verbunden.")
                }
                g.troops[from] = g.troops.getValue(from) - count
                g.phase = "fortify"
                g.addLog("${g.name(seat)} verschiebt $count Truppen von ${landName(from)} nach ${landName(to)}" +
                    (if (route != null && !g.connected(from, to)) " über See." else "."))
            }
            "end_turn" -> {
                phase("place", "attack", "fortify")
                g.addLog("${g.name(seat)} beendet den Zug.")
                nextTurn(g, seat)
            }
            "abandon" -> {
                phase("place", "attack", "fortify")
                val id = mine(int("territory")); val target = int("target")
                if (target !in abandonTargets(g, id)) refuse("Dorthin kannst du nicht abziehen.")
                g.troops[target] = g.troops.getValue(target) + g.troops.getValue(id)
                g.troops[id] = 0; g.owner[id] = null
                g.addLog("${g.name(seat)} gibt ${landName(id)} auf und zieht nach ${landName(target)} ab.")
            }
            else -> refuse("Unbekannte Aktion: $action")
        }
    }

    private fun start(g: Game, seat: Int) {
        if (g.status != "lobby") refuse("Das Spiel läuft bereits.")
        if (seat != 0) refuse("Nur der Host kann das Spiel starten.")
        if (g.players.size < MIN_PLAYERS) refuse("Zu wenige Spieler: mindestens $MIN_PLAYERS.")
        g.players.forEach { it.orderRoll = random.nextInt(1, 7) }
        g.players.sortedWith(compareByDescending<Player> { it.orderRoll }.thenBy { it.seat })
            .forEachIndexed { i, p -> p.turnOrder = i + 1 }
        g.status = "running"; g.round = 1; g.startedAt = System.currentTimeMillis()
        g.addLog("Das Spiel beginnt. Reihenfolge: ${g.order().joinToString { it.name }}.")
        LANDS.forEach { g.owner[it.id] = null; g.troops[it.id] = 0 }
        val order = g.order()
        if (g.startMode == "pick") {
            g.phase = "pick"; g.currentSeat = order.first().seat
        } else {
            LANDS.map { it.id }.shuffled(random).forEachIndexed { i, id ->
                g.owner[id] = order[i % order.size].seat; g.troops[id] = 1
            }
            beginTurn(g, order.first().seat)
        }
    }

    private fun beginTurn(g: Game, seat: Int) {
        val bonus = CONTINENTS.keys.filter { c -> LANDS.filter { it.continent == c }.all { g.owner[it.id] == seat } }
            .sumOf { CONTINENTS.getValue(it).second }
        g.currentSeat = seat
        g.phase = "place"
        g.reinforcements = maxOf(3, g.lands(seat) / 3) + bonus
    }

    private fun nextTurn(g: Game, seat: Int) {
        val order = g.players.sortedBy { it.turnOrder }
        val i = order.indexOfFirst { it.seat == seat }
        val next = (1..order.size).map { order[(i + it) % order.size] }.first { !it.eliminated }
        if (next.turnOrder!! <= order[i].turnOrder!!) {
            g.round++
            landTransits(g)
        }
        beginTurn(g, next.seat)
        g.addLog("${next.name} ist am Zug.")
    }

    private fun landTransits(g: Game) {
        g.transits.forEach { it.roundsLeft-- }
        g.transits.filter { it.roundsLeft <= 0 }.forEach { t ->
            if (g.owner[t.to] == t.seat) {
                g.troops[t.to] = g.troops.getValue(t.to) + t.count
                g.addLog("${t.count} Truppen von ${g.name(t.seat)} landen in ${landName(t.to)}.")
            } else {
                g.addLog("${t.count} Truppen von ${g.name(t.seat)} finden ${landName(t.to)} besetzt vor und gehen verloren.")
            }
            g.transits.remove(t)
        }
    }

    private fun attack(g: Game, seat: Int, from: Int, to: Int) {
        if (g.owner[to] == seat) refuse("Du kannst dein eigenes Land nicht angreifen.")
        if (!g.connected(from, to) && g.bySea(from, to) == null) refuse("Diese Länder grenzen nicht aneinander.")
        if (g.troops.getValue(from) < 2) refuse("Zum Angreifen braucht es mindestens 2 Truppen.")
        val defender = g.owner[to]
        val rounds = JSONArray()
        var attLoss = 0; var defLoss = 0
        while (g.troops.getValue(to) > 0 && g.troops.getValue(from) > 1) {
            val att = List(minOf(3, g.troops.getValue(from) - 1)) { random.nextInt(1, 7) }.sortedDescending()
            val def = List(minOf(2, g.troops.getValue(to))) { random.nextInt(1, 7) }.sortedDescending()
            var a = 0; var d = 0
            att.zip(def).forEach { (x, y) -> if (x > y) d++ else a++ }
            g.troops[from] = g.troops.getValue(from) - a; g.troops[to] = g.troops.getValue(to) - d
            attLoss += a; defLoss += d
            rounds.put(JSONObject().put("att", JSONArray(att)).put("def", JSONArray(def)).put("attLoss", a)
                .put("defLoss", d).put("attLeft", g.troops[from]).put("defLeft", g.troops[to]))
        }
        val conquered = g.troops.getValue(to) == 0
        g.battles.add(JSONObject().put("type", "battle").put("id", "b${++battleCount}").put("from", from).put("to", to)
            .put("attacker", seat).put("defender", defender ?: JSONObject.NULL).put("rounds", rounds)
            .put("attLoss", attLoss).put("defLoss", defLoss).put("conquered", conquered))
        if (g.battles.size > MAX_BATTLES) g.battles.removeAt(0)
        g.addLog("${g.name(seat)} greift ${landName(to)} von ${landName(from)} aus an: " +
            "Angreifer verliert $attLoss, Verteidiger $defLoss.")
        if (!conquered) return
        g.owner[to] = seat
        g.addLog("${g.name(seat)} erobert ${landName(to)}.")
        g.players.firstOrNull { it.seat == defender && g.lands(it.seat) == 0 }?.let {
            it.eliminated = true
            g.addLog("${it.name} ist ausgeschieden.")
        }
        if (!checkWinner(g)) {
            g.pendingFrom = from; g.pendingTo = to; g.phase = "occupy"
        }
    }

    private fun forfeit(g: Game, seat: Int) {
        if (g.status != "running") refuse("Das Spiel läuft nicht.")
        val p = g.players.first { it.seat == seat }
        if (p.eliminated) refuse("Du bist schon ausgeschieden.")
        p.eliminated = true
        g.addLog("${p.name} gibt auf.")
        if (!checkWinner(g) && g.currentSeat == seat) {
            g.pendingFrom = null; g.pendingTo = null
            nextTurn(g, seat)
        }
    }

    /** The last player standing wins; true once the game is over. */
    private fun checkWinner(g: Game): Boolean {
        val left = g.players.filter { !it.eliminated }
        if (left.size != 1) return false
        g.status = "finished"; g.phase = "finished"; g.winner = left[0].seat
        g.pendingFrom = null; g.pendingTo = null; g.currentSeat = null
        g.addLog("${left[0].name} gewinnt das Spiel!")
        return true
    }

    private fun abandonTargets(g: Game, id: Int) = LANDS.first { it.id == id }.adj.filter { g.owner[it] == g.owner[id] }

    private fun landName(id: Int) = LANDS.first { it.id == id }.name

    // ---------- JSON ----------

    private fun mapJson(): JSONObject {
        val territories = JSONObject()
        LANDS.forEach {
            territories.put("${it.id}", JSONObject().put("name", it.name).put("continent", it.continent)
                .put("x", it.x).put("y", it.y).put("adj", JSONArray(it.adj)))
        }
        val continents = JSONObject()
        CONTINENTS.forEach { (id, c) ->
            continents.put("$id", JSONObject().put("name", c.first).put("bonus", c.second).put("color", c.third))
        }
        return JSONObject().put("territories", territories).put("continents", continents)
            .put("seaRoutes", JSONArray(SEA_ROUTES.map { JSONArray(listOf(it.first, it.second, it.third)) }))
    }

    private fun stateJson(m: Member): JSONObject {
        val g = m.game
        fun orNull(v: Any?) = v ?: JSONObject.NULL
        val game = JSONObject().put("status", g.status).put("phase", g.phase).put("current_seat", orNull(g.currentSeat))
            .put("round", g.round).put("reinforcements", g.reinforcements).put("pending_from", orNull(g.pendingFrom))
            .put("pending_to", orNull(g.pendingTo)).put("winner_seat", orNull(g.winner)).put("version", g.version)
            .put("invite_link", "$url/?invite=${g.code}").put("invite_code", g.code)
            .put("lobby_locked", g.players.size >= MAX_PLAYERS).put("difficulty", g.difficulty)
            .put("start_mode", g.startMode)
            .put("elapsed_seconds", orNull(g.startedAt?.let { ((System.currentTimeMillis() - it) / 1000).toInt() }))
            .put("spectator_count", g.members.values.count { it.seat == null })
            .put("min_players", MIN_PLAYERS).put("max_players", MAX_PLAYERS)
        val players = g.players.map {
            JSONObject().put("seat", it.seat).put("name", it.name).put("color", COLORS[it.seat % COLORS.size])
                .put("is_host", it.seat == 0).put("eliminated", it.eliminated).put("order_roll", orNull(it.orderRoll))
                .put("turn_order", orNull(it.turnOrder)).put("lands", g.lands(it.seat))
                .put("troops", g.owner.filter { (_, o) -> o == it.seat }.keys.sumOf { id -> g.troops.getValue(id) })
        }
        val territories = g.owner.map { (id, o) -> JSONObject().put("id", id).put("owner", orNull(o)).put("troops", g.troops[id]) }
        val transits = g.transits.map {
            JSONObject().put("seat", it.seat).put("from", it.from).put("to", it.to).put("duration", it.duration)
                .put("roundsLeft", it.roundsLeft)
        }
        val battle = if (g.battles.isEmpty()) JSONObject.NULL
            else JSONObject().put("type", "queue").put("items", JSONArray(g.battles))
        val abandonable = if (m.seat == null || g.status != "running") emptyList()
            else g.owner.filter { it.value == m.seat }.keys.mapNotNull { id ->
                abandonTargets(g, id).takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", id).put("targets", JSONArray(it)) }
            }
        val token = g.members.entries.first { it.value === m }.key
        return JSONObject().put("game", game).put("players", JSONArray(players)).put("territories", JSONArray(territories))
            .put("sea_transits", JSONArray(transits)).put("battle", battle).put("log", JSONArray(g.log))
            .put("chat", JSONArray(g.chat))
            .put("me", JSONObject().put("seat", orNull(m.seat)).put("name", m.name).put("is_host", m.seat == 0)
                .put("is_spectator", m.seat == null).put("link", "$url/?t=$token"))
            .put("abandonable", JSONArray(abandonable))
    }
}
