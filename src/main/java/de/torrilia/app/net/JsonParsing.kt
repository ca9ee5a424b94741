/*
 * Turns server JSON text into the app's data classes with org.json: a static map description, the
 * open-lobby list and a full game-state snapshot. Required keys are read with get* calls, which
 * throw JSONException when a key is missing, while optional keys fall back to defaults or null
 * through opt* calls and the two nullable helpers. The battle part of a snapshot is kept as a
 * generic nested Map built by jsonObjectToMap and jsonArrayElement, and toAnimBattles later reads
 * that Map to build animation data.
 */
package de.torrilia.app.net

import de.torrilia.app.data.AbandonableEntry
import de.torrilia.app.data.AnimBattle
import de.torrilia.app.data.AnimRound
import de.torrilia.app.data.BattleEvent
import de.torrilia.app.data.ChatMessage
import de.torrilia.app.data.Continent
import de.torrilia.app.data.GameInfo
import de.torrilia.app.data.GameState
import de.torrilia.app.data.LogEntry
import de.torrilia.app.data.MapData
import de.torrilia.app.data.Me
import de.torrilia.app.data.OpenLobby
import de.torrilia.app.data.Player
import de.torrilia.app.data.SeaRoute
import de.torrilia.app.data.SeaTransit
import de.torrilia.app.data.Territory
import de.torrilia.app.data.TerritoryState

import org.json.JSONArray
import org.json.JSONObject

fun parseMap(json: String): MapData {
    val obj = JSONObject(json)

    val territoriesJson = obj.getJSONObject("territories")
    // Territory ids arrive as JSON object keys, so they are strings parsed with toInt; a
    // non-numeric key throws NumberFormatException and aborts the whole map parse.
    val territories = territoriesJson.keys().asSequence().associate { key ->
        val id = key.toInt()
        val t = territoriesJson.getJSONObject(key)
        val adjArr = t.getJSONArray("adj")
        val adj = (0 until adjArr.length()).map { adjArr.getInt(it) }
        id to Territory(
            id = id,
            name = t.getString("name"),
            continent = t.getInt("continent"),
            x = t.getDouble("x").toFloat(),
            y = t.getDouble("y").toFloat(),
            adj = adj
        )
    }

    val continentsJson = obj.getJSONObject("continents")
    val continents = continentsJson.keys().asSequence().associate { key ->
        val id = key.toInt()
        val c = continentsJson.getJSONObject(key)
        id to Continent(
            id = id,
            name = c.getString("name"),
            bonus = c.getInt("bonus"),
            color = c.getString("color")
        )
    }

    val seaArr = obj.getJSONArray("seaRoutes")
    // Each sea route is a positional array whose first three ints go to SeaRoute's constructor in
    // order; extra elements are ignored and fewer than three throw.
    val seaRoutes = List(seaArr.length()) { i ->
        val arr = seaArr.getJSONArray(i)
        SeaRoute(arr.getInt(0), arr.getInt(1), arr.getInt(2))
    }

    return MapData(territories, continents, seaRoutes)
}

fun parseOpenLobbies(root: JSONObject): List<OpenLobby> {
    // max_players is read once from the root and copied into every lobby, defaulting to 6; a
    // missing open_lobbies array yields an empty list.
    val maxPlayers = root.optInt("max_players", 6)
    val arr = root.optJSONArray("open_lobbies") ?: JSONArray()
    return List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        OpenLobby(
            inviteCode = o.getString("invite_code"),
            hostName = o.optString("host_name", "?"),
            players = o.optInt("players", 0),
            maxPlayers = maxPlayers
        )
    }
}

/**
 * Returns null when the key is absent or holds JSON null, so callers can tell "no value" apart
 * from 0; a present non-numeric value still becomes 0 through optInt.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key) || !has(key)) null else optInt(key)
private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key) || !has(key)) null else optString(key)

fun parseGameState(json: String): GameState {
    val obj = JSONObject(json)

    // game, players, territories and me are required sections, and a missing one throws.
    val gameJson = obj.getJSONObject("game")
    val game = GameInfo(
        status = gameJson.getString("status"),
        phase = gameJson.getString("phase"),
        currentSeat = gameJson.optIntOrNull("current_seat"),
        round = gameJson.getInt("round"),
        reinforcements = gameJson.getInt("reinforcements"),
        pendingFrom = gameJson.optIntOrNull("pending_from"),
        pendingTo = gameJson.optIntOrNull("pending_to"),
        winnerSeat = gameJson.optIntOrNull("winner_seat"),
        version = gameJson.getInt("version"),
        inviteLink = gameJson.optString("invite_link"),
        inviteCode = gameJson.optString("invite_code"),
        lobbyLocked = gameJson.optBoolean("lobby_locked"),
        difficulty = gameJson.optString("difficulty"),
        startMode = gameJson.optString("start_mode"),
        elapsedSeconds = gameJson.optIntOrNull("elapsed_seconds"),
        spectatorCount = gameJson.optInt("spectator_count"),
        minPlayers = gameJson.optInt("min_players"),
        maxPlayers = gameJson.optInt("max_players"),
    )

    val playersArr = obj.getJSONArray("players")
    val players = List(playersArr.length()) { i ->
        val p = playersArr.getJSONObject(i)
        Player(
            seat = p.getInt("seat"),
            name = p.getString("name"),
            color = p.optString("color", "#888888"),
            isHost = p.optBoolean("is_host"),
            eliminated = p.optBoolean("eliminated"),
            orderRoll = p.optIntOrNull("order_roll"),
            turnOrder = p.optIntOrNull("turn_order"),
            lands = p.optInt("lands"),
            troops = p.optInt("troops"),
        )
    }

    val tArr = obj.getJSONArray("territories")
    val territories = List(tArr.length()) { i ->
        val t = tArr.getJSONObject(i)
        TerritoryState(
            id = t.getInt("id"),
            owner = t.optIntOrNull("owner"),
            troops = t.getInt("troops"),
        )
    }

    // sea_transits, log, chat and abandonable are optional: a missing array becomes an empty list,
    // but a present entry with a missing required key throws.
    val seaArr = obj.optJSONArray("sea_transits") ?: JSONArray()
    val seaTransits = List(seaArr.length()) { i ->
        val s = seaArr.getJSONObject(i)
        SeaTransit(
            seat = s.getInt("seat"),
            from = s.getInt("from"),
            to = s.getInt("to"),
            duration = s.getInt("duration"),
            roundsLeft = s.getInt("roundsLeft"),
        )
    }

    // battle stays null for both an absent key and an explicit JSON null.
    val battle = if (obj.isNull("battle") || !obj.has("battle")) null
        else parseBattle(obj.getJSONObject("battle"))

    val logArr = obj.optJSONArray("log") ?: JSONArray()
    val log = List(logArr.length()) { i ->
        val x = logArr.getJSONObject(i)
        LogEntry(message = x.optString("message"), createdAt = x.optString("created_at"))
    }

    val chatArr = obj.optJSONArray("chat") ?: JSONArray()
    val chat = List(chatArr.length()) { i ->
        val c = chatArr.getJSONObject(i)
        ChatMessage(
            id = c.getInt("id"),
            seat = c.getInt("seat"),
            message = c.getString("message"),
            time = c.optString("time"),
        )
    }

    val meJson = obj.getJSONObject("me")
    val me = Me(
        seat = meJson.optIntOrNull("seat"),
        name = meJson.optString("name"),
        isHost = meJson.optBoolean("is_host"),
        isSpectator = meJson.optBoolean("is_spectator"),
        link = meJson.optString("link"),
    )

    val abandonableArr = obj.optJSONArray("abandonable") ?: JSONArray()
    val abandonable = List(abandonableArr.length()) { i ->
        val a = abandonableArr.getJSONObject(i)
        // Each abandonable entry needs a targets array of territory ids; the entry's "id" becomes
        // territoryId.
        val targetsArr = a.getJSONArray("targets")
        val targets = (0 until targetsArr.length()).map { targetsArr.getInt(it) }
        AbandonableEntry(territoryId = a.getInt("id"), targets = targets)
    }

    return GameState(game, players, territories, seaTransits, battle, log, chat, me, abandonable)
}

/**
 * Keeps the whole battle object as a raw Map, and for a "queue" event also parses each item
 * recursively, so nested queues become nested BattleEvents whose raw Map still contains the items
 * as plain Maps.
 */
private fun parseBattle(o: JSONObject): BattleEvent {
    val type = o.optStringOrNull("type")
    // A missing type is null, which fails this comparison, so the object is treated as a single
    // battle.
    return if (type == "queue") {
        val items = o.optJSONArray("items") ?: JSONArray()
        BattleEvent(
            type = type,
            raw = jsonObjectToMap(o),
            items = List(items.length()) { idx -> parseBattle(items.getJSONObject(idx)) }
        )
    } else {
        BattleEvent(type = type, raw = jsonObjectToMap(o))
    }
}

/** Plain Int from JSON (null/unknown -> 0). JSONObject can yield Int/Long/Double. */
private fun Any?.asIntOrZero(): Int = when (this) {
    is Int -> this
    is Long -> this.toInt()
    is Double -> this.toInt()
    is Number -> this.toInt()
    else -> 0
}

/**
 * Turns a [BattleEvent] (a queue of battles or a single battle) into a chain of
 * [AnimBattle]s. Returns an empty list if a battle has no id or no rounds.
 */
fun BattleEvent.toAnimBattles(): List<AnimBattle> {
    // Queues are flattened depth-first in item order, e.g. queue[A, queue[B, C]] yields [A, B, C]
    // when each battle has an id and rounds.
    if (type == "queue") return items.flatMap { it.toAnimBattles() }
    // The id must be a JSON string; a numeric id fails the cast and drops that battle.
    val id = raw["id"] as? String ?: return emptyList()
    val rawRounds = raw["rounds"] as? List<*>
    if (rawRounds.isNullOrEmpty()) return emptyList()
    // Round entries that are not Maps are skipped and missing numbers become 0, e.g.
    // {"att":[6,4],"attLoss":1} gives att [6,4], def [], attLoss 1 and zeros elsewhere.
    val rounds = rawRounds.mapNotNull { entry ->
        val m = entry as? Map<*, *> ?: return@mapNotNull null
        // Maps built by jsonObjectToMap always have String keys, so this unchecked cast holds for
        // them.
        @Suppress("UNCHECKED_CAST") val map = m as Map<String, Any?>
        AnimRound(
            att = (map["att"] as? List<*>)?.map { it.asIntOrZero() } ?: emptyList(),
            def = (map["def"] as? List<*>)?.map { it.asIntOrZero() } ?: emptyList(),
            attLoss = map["attLoss"].asIntOrZero(), defLoss = map["defLoss"].asIntOrZero(),
            attLeft = map["attLeft"].asIntOrZero(), defLeft = map["defLeft"].asIntOrZero(),
        )
    }
    // A single battle always yields exactly one AnimBattle, even if every round entry was skipped
    // and rounds is empty; conquered is false unless the raw value is a real Boolean true.
    return listOf(
        AnimBattle(
            id = id,
            from = raw["from"].asIntOrZero(), to = raw["to"].asIntOrZero(),
            attacker = raw["attacker"].asIntOrZero(), defender = raw["defender"].asIntOrZero(),
            rounds = rounds,
            attLoss = raw["attLoss"].asIntOrZero(), defLoss = raw["defLoss"].asIntOrZero(),
            conquered = (raw["conquered"] as? Boolean) ?: false,
        )
    )
}

/**
 * Recursively converts an object into plain Kotlin values: objects become Maps, arrays become
 * Lists, JSON null becomes null, and strings, numbers and booleans are kept as they are.
 */
private fun jsonObjectToMap(o: JSONObject): Map<String, Any?> =
    o.keys().asSequence().associateWith { key ->
        when (val v = o.opt(key)) {
            is JSONObject -> jsonObjectToMap(v)
            is JSONArray -> List(v.length()) { idx -> jsonArrayElement(v, idx) }
            // Mapping the JSONObject.NULL sentinel to null lets the as? casts and asIntOrZero in
            // toAnimBattles fall back to their defaults.
            JSONObject.NULL -> null
            else -> v
        }
    }

// Array elements are converted like object values, so nested rounds become Maps/Lists.
private fun jsonArrayElement(a: JSONArray, idx: Int): Any? = when (val v = a.opt(idx)) {
    is JSONObject -> jsonObjectToMap(v)
    is JSONArray -> List(v.length()) { jsonArrayElement(v, it) }
    // Same sentinel handling as in jsonObjectToMap, so null array elements turn into 0 through
    // asIntOrZero.
    JSONObject.NULL -> null
    else -> v
}
