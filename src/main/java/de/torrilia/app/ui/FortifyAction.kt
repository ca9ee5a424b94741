/*
 * Moves count units from one territory id to another through the repository, sending all three
 * values as strings.
 */
package de.torrilia.app.ui

import androidx.compose.runtime.MutableState

internal class FortifyAction(
    val vm: AppViewModel,
    val from: Int,
    val to: Int,
    val count: Int,
    val selectedFrom: MutableState<Int?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Only the source selection is cleared, and only when perform returns true.
        if (vm.repo.perform("fortify", mapOf("from" to from.toString(), "to" to to.toString(), "count" to count.toString()))) selectedFrom.value = null
    }
}
