package com.telronix.desktop.cast

import com.telronix.cast.CastPlan
import com.telronix.cast.ReceiverCaps
import com.telronix.cast.dlna.DlnaDevice
import java.net.InetAddress
import kotlinx.coroutines.flow.StateFlow

/**
 * One device the player can cast to. [connect] sets up the link; every later
 * action is a non-blocking request whose result shows up in [media], [volume]
 * and [lastError].
 */
interface Receiver {
    val target: CastTarget
    /**
     * These four properties come from the target, so an implementation only has to supply target.
     */
    val kind: ReceiverKind get() = target.kind
    val name: String get() = target.name
    val model: String get() = target.model
    val address: InetAddress get() = target.address

    val caps: ReceiverCaps

    /** Whether a client at the given address is allowed. */
    val allowedClient: ((InetAddress) -> Boolean)?

    /** Idle timeout in milliseconds, or null when the receiver has none. */
    val idleLimitMs: Long? get() = null

    /**
     * Defaults to true; a receiver that can't seek overrides it.
     */
    val canSeek: Boolean get() = true

    /** Adjusts the plan to this receiver; unchanged by default. */
    fun adapt(plan: CastPlan): CastPlan = plan

    /**
     * Later actions rely on the link set up here, so this has to finish first.
     */
    suspend fun connect()
    suspend fun load(request: ReceiverLoad): ReceiverAnswer
    fun play()
    fun pause()
    fun stopMedia()
    fun seek(positionMs: Long)
    fun setRate(rate: Double)
    fun setActiveTracks(ids: List<Long>)
    fun setVolume(level: Double)
    fun setMuted(muted: Boolean)
    fun stopReceiver()
    fun close()

    val media: StateFlow<RemoteMediaStatus>
    val volume: StateFlow<RemoteVolume>
    val lastError: String? get() = null
    /** Whether the connection to the device has been lost. */
    val lost: StateFlow<Boolean>
    /** When the device last answered, on [RemoteMediaStatus.atNanos]'s clock; a polled device answers with each status. */
    val heardAtNanos: Long get() = media.value.atNanos

    companion object {
        // Throws IllegalArgumentException when the target's cast or dlna field for its kind is
        // null. The `when` must cover every kind, so adding one needs a branch here.
        fun of(target: CastTarget): Receiver = when (target.kind) {
            ReceiverKind.GoogleCast -> CastReceiver(target, CastClient(requireNotNull(target.cast)))
            ReceiverKind.Dlna -> DlnaReceiver(target, requireNotNull(target.dlna))
        }
    }
}
