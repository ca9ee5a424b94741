package de.torrilia.app.ui

/**
 * Which start-screen view is showing: the menu, the create form, or the
 * join form.
 */
enum class StartMode { MENU, CREATE, JOIN }
