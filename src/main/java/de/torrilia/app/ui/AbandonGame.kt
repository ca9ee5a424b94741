/*
 * Passes an abandon action, with the caller's parameters unchanged, to the view model's
 * repository.
 */
package de.torrilia.app.ui

suspend fun abandonGame(vm: AppViewModel, params: Map<String, String>) {
    vm.repo.perform("abandon", params)
}
