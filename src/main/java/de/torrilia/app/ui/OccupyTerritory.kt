/*
 * Sends an occupy action whose count parameter holds the integer as a decimal string.
 */
package de.torrilia.app.ui

suspend fun occupyTerritory(vm: AppViewModel, count: Int) {
    vm.repo.perform("occupy", mapOf("count" to "$count"))
}
