/*
 * Four panel modes, NONE among them for when no panel is chosen.
 */
package de.torrilia.app.ui

enum class PanelMode { NONE, CHAT, LOG, ABANDON }
