/*
 * Sends a forfeit request with no parameters, and the result of perform is ignored.
 */
package de.torrilia.app.ui

internal class ForfeitAction(
    val vm: AppViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.repo.perform("forfeit")
    }
}
