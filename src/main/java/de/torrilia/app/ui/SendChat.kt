/*
 * Sends the message text unchanged as the chat action's message parameter through the repository.
 */
package de.torrilia.app.ui

suspend fun sendChat(vm: AppViewModel, msg: String) {
    vm.repo.perform("chat", mapOf("message" to msg))
}
