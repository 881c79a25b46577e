/*
 * Suspending passthrough returning SelfUpdate.failedUpdate() unchanged, visible module-wide as
 * internal.
 */
package com.telronix.desktop.ui

import com.telronix.desktop.SelfUpdate

internal suspend fun shellFailedUpdate(): String = SelfUpdate.failedUpdate()
