/*
 * Immutable game snapshot bundling game info, players, territories, transits, log and chat, with
 * lookup helpers.
 */
package de.torrilia.app.data

data class GameState(
    val game: GameInfo,
    val players: List<Player>,
    val territories: List<TerritoryState>,
    val seaTransits: List<SeaTransit>,
    val battle: BattleEvent?,
    val log: List<LogEntry>,
    val chat: List<ChatMessage>,
    val me: Me,
    val abandonable: List<AbandonableEntry>,
) {
    /**
     * The non-null check on me.seat keeps a null currentSeat from ever counting as a turn.
     */
    val myTurn get() = me.seat != null && me.seat == game.currentSeat

    /**
     * Both territory lookups scan linearly; an unknown id gives a null owner but zero troops.
     */
    fun territoryOwner(id: Int) = territories.firstOrNull { it.id == id }?.owner
    fun territoryTroops(id: Int) = territories.firstOrNull { it.id == id }?.troops ?: 0
    fun playerBySeat(seat: Int?) = players.firstOrNull { it.seat == seat }
}
