/*
 * A key function that ignores its argument and always returns null.
 */
package de.torrilia.app.ui

object LogItemDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
