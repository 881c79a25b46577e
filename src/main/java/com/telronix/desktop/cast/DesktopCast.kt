package com.telronix.desktop.cast

import com.telronix.i18n.L
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Process-wide desktop Cast state: the set of discovered targets and the live receiver session. */
object DesktopCast {

    private const val TAG = "DesktopCast"

    sealed interface State {
        data object Idle : State
        data class Connecting(val device: CastTarget) : State
        data class Connected(val device: CastTarget, val receiver: Receiver) : State

        /** Was connected and is no longer reachable. */
        data class Lost(val device: CastTarget) : State

        /** A connect attempt failed. */
        data class Failed(val device: CastTarget, val message: String) : State
    }

    val discovery: CastFinder = CastFinder()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + JobFailures.handler("DesktopCast"))

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var watching: Job? = null

    /** Connect to [device], disconnecting from any current receiver first. */
    fun connect(device: CastTarget) {
        // Matches by id, so connecting to an already connected device does nothing; a Connecting
        // state is not guarded.
        if (_state.value.let { it is State.Connected && it.device.id == device.id }) return
        (_state.value as? State.Connected)?.receiver?.stopReceiver()
        watching?.cancel()
        _state.value = State.Connecting(device)
        scope.launch {
            val receiver = Receiver.of(device)
            try {
                receiver.connect()
            } catch (e: Exception) {
                Logger.w(TAG, "Could not connect to ${device.name}", e)
                // A failing close is ignored so the Failed state is still set.
                runCatching { receiver.close() }
                // Failed is only written if this attempt is still the current one; a later
                // connect, disconnect or forget keeps its state.
                if ((_state.value as? State.Connecting)?.device == device) {
                    _state.value = State.Failed(device, L.castConnectFailed(device.name))
                }
                return@launch
            }

            // The state may have moved on while the connection was being established.
            if ((_state.value as? State.Connecting)?.device != device) {
                // The state moved on, so nothing else holds this receiver; it is closed here.
                receiver.close()
                return@launch
            }
            _state.value = State.Connected(device, receiver)
            watching = scope.launch {
                receiver.lost.first { it }
                // Compared by identity, so a later Connected state for the same device, holding a
                // newer receiver, is never replaced by Lost.
                if ((_state.value as? State.Connected)?.receiver === receiver) {
                    _state.value = State.Lost(device)
                }
                // Closed after loss whether or not the state still pointed at it.
                runCatching { receiver.close() }
            }
        }
    }

    /** Stop the current receiver and return to idle. */
    fun disconnect() {
        watching?.cancel()
        (_state.value as? State.Connected)?.receiver?.stopReceiver()
        _state.value = State.Idle
    }

    /** Return to idle without stopping the receiver; a connecting attempt is left to finish. */
    fun forget() {
        watching?.cancel()
        _state.value = State.Idle
    }

    /** Reconnect to the device of a Lost or Failed state, preferring a freshly discovered target. */
    fun reconnect() {
        val device = when (val s = _state.value) {
            is State.Lost -> s.device
            is State.Failed -> s.device
            else -> return
        }
        // Falls back to the stored target when discovery no longer lists this id.
        val fresh = discovery.find(device.id) ?: device
        connect(fresh)
    }
}
