/*
 * A singleton no-argument predicate whose every call returns false.
 */
package com.telronix.desktop.ui

private object AlwaysFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
