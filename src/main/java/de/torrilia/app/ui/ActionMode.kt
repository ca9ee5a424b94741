package de.torrilia.app.ui

/** Was der/die Nutzer:in gerade tun will. */
internal enum class ActionMode { NONE, ATTACK, FORTIFY }
