package com.telronix.desktop.cast

import com.telronix.cast.dlna.DlnaDevice
import com.telronix.cast.dlna.DlnaDiscovery
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Finds everything the desktop can play to: Cast devices and DLNA renderers,
 * in one list.
 *
 * Discovery only runs between [start] and [stop].
 *
 * Devices found by both sources are merged by address:
 *   - a device found only over Cast → a Cast row;
 *   - a device found only over DLNA → a DLNA row;
 *   - the same device answering both → shown once, as its Cast row.
 */
class CastFinder(
    private val castDevices: StateFlow<List<CastDevice>>,
    private val startCast: () -> Unit,
    private val stopCast: () -> Unit,
    dlna: (DlnaDiscovery.Listener) -> DlnaDiscovery,
) {

    constructor(
        cast: CastDiscovery = CastDiscovery(),
        dlna: (DlnaDiscovery.Listener) -> DlnaDiscovery = { DlnaDiscovery(it) },
    ) : this(cast.devices, cast::start, cast::stop, dlna)

    private val dlnaFound = LinkedHashMap<String, DlnaDevice>()

    private val _devices = MutableStateFlow<List<CastTarget>>(emptyList())
    val devices: StateFlow<List<CastTarget>> = _devices.asStateFlow()

    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    // SupervisorJob + handler so a crash inside a discovery collection logs
    // (JobFailures) instead of killing the app — and one failing child
    // doesn't take the scope's other children down with it.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + JobFailures.handler("CastFinder")
    )
    private var watching: Job? = null

    private val listener = object : DlnaDiscovery.Listener {
        override fun onFound(device: DlnaDevice) {
            synchronized(dlnaFound) { dlnaFound[device.udn] = device }
            publish()
        }
        override fun onGone(udn: String) {
            synchronized(dlnaFound) { dlnaFound.remove(udn) }
            publish()
        }
        override fun onFinished(found: Int) {
            _searching.value = false
        }
    }

    private val discovery: DlnaDiscovery? = try {
        dlna(listener)
    } catch (e: Throwable) {
        // Cast discovery still works without DLNA, so keep it rather than
        // failing the picker.
        Logger.w(TAG, "No DLNA discovery", e)
        null
    }

    @Synchronized
    fun start() {
        synchronized(dlnaFound) { dlnaFound.clear() }
        _searching.value = true
        startCast()
        // A DLNA failure is only logged, so Cast discovery keeps running.
        try {
            discovery?.start()
        } catch (e: Throwable) {
            Logger.w(TAG, "DLNA discovery did not start", e)
        }

        // Launch the collector only once, so repeated start calls don't add extra publishers.
        if (watching?.isActive != true) {
            watching = scope.launch {
                castDevices.collect { publish() }
            }
        }

        // If the collector was already running it won't emit again, so publish here to show the
        // cleared DLNA list.
        publish()
    }

    @Synchronized
    fun stop() {
        stopCast()
        try { discovery?.stop() } catch (_: Throwable) { /* best effort */ }
        watching?.cancel()
        watching = null
        _searching.value = false
    }

    fun restart() {
        stop()
        start()
    }

    private fun publish() = synchronized(dlnaFound) {
        val cast = castDevices.value.map(CastTarget::of)

        // A device already listed through Cast is dropped from the DLNA rows.
        val castAddresses = cast.map { it.address }.toSet()
        // Listener callbacks and the Cast collector can call publish at the same time, so the DLNA
        // rows are copied under the map's lock and the filtering works on that copy.
        val found = synchronized(dlnaFound) { dlnaFound.values.toList() }
        val dlna = found
            .filter { it.address !in castAddresses }
            .map(CastTarget::of)

        // Lowercasing puts "bedroom" before "Kitchen" rather than sorting capitals first.
        _devices.value = (cast + dlna).sortedBy { it.name.lowercase() }
    }

    /** Resolve a picker id back to its target, if it's still around. */
    fun find(id: String): CastTarget? = devices.value.firstOrNull { it.id == id }

    private companion object {
        const val TAG = "CastFinder"
    }
}
