/*
 * Appends each emitted battle to the end of a Compose state list by assigning a new, longer list
 * to the state.
 */
package de.torrilia.app.ui

import androidx.compose.runtime.MutableState

import de.torrilia.app.data.AnimBattle

import kotlinx.coroutines.flow.FlowCollector

internal class BattleQueueCollector(val battleQueue: MutableState<List<AnimBattle>>) : FlowCollector<AnimBattle> {
    override suspend fun emit(value: AnimBattle) {
        battleQueue.value = battleQueue.value + value
    }
}
