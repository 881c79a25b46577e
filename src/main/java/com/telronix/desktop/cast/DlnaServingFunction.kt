package com.telronix.desktop.cast

import com.telronix.cast.CastResource
import com.telronix.cast.DlnaServing
import com.telronix.cast.dlna.dlnaServing

/**
 * Function reference to [dlnaServing], used when the engine sets up its media server.
 */
internal object DlnaServingFunction : (CastResource) -> DlnaServing {
    /**
     * Delegates unchanged to dlnaServing, so both serve any resource identically.
     */
    override fun invoke(resource: CastResource) = dlnaServing(resource)
}
