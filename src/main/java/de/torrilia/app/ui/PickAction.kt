/*
 * Sends a pick request that carries the territory id as its territory parameter.
 */
package de.torrilia.app.ui

internal class PickAction(val vm: AppViewModel, val tid: Int) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.repo.perform("pick", mapOf("territory" to tid.toString()))
    }
}
