/*
 * Sends an attack from territory from to territory tid through the repository, with both ids
 * converted to strings in the request map.
 */
package de.torrilia.app.ui

import androidx.compose.runtime.MutableState

internal class AttackAction(
    val vm: AppViewModel,
    val from: Int,
    val tid: Int,
    val selectedFrom: MutableState<Int?>,
    val selectedTo: MutableState<Int?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Both selections are cleared only on a true result, so after a failed attack the picks
        // stay set.
        if (vm.repo.perform("attack", mapOf("from" to from.toString(), "to" to tid.toString()))) {
            selectedFrom.value = null
            selectedTo.value = null
        }
    }
}
