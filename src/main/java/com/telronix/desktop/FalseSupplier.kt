/*
 * A shared supplier that always answers false when invoked.
 */
package com.telronix.desktop

internal object FalseSupplier : () -> Boolean {
    override fun invoke() = false
}
