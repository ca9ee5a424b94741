/*
 * Sends a place action with tid and count, each written as a decimal string, through the
 * repository.
 */
package de.torrilia.app.ui

suspend fun placeTroops(vm: AppViewModel, tid: Int, count: Int) {
    vm.repo.perform("place", mapOf("territory" to "$tid", "count" to "$count"))
}
