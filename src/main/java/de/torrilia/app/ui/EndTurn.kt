/*
 * Sends an end_turn action with no parameters through the view model's repository; callers need a
 * coroutine.
 */
package de.torrilia.app.ui

suspend fun endTurn(vm: AppViewModel) {
    vm.repo.perform("end_turn")
}
