package com.telronix.online

import com.telronix.data.BackupPart
import com.telronix.data.writeAtomically
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.io.File

/**
 * One value of the online services kept in [file] as JSON ([write] / [read]): the metadata
 * settings or the subtitle account. [now] is the value in force and [flow] publishes each change.
 * It is also its service's part of a backup.
 */
class Stored<T> internal constructor(
    private val file: File,
    private val read: (JSONObject) -> T,
    private val write: (T) -> JSONObject,
) : BackupPart {
    private val state = MutableStateFlow(read(runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }))
    val flow: StateFlow<T> = state.asStateFlow()
    val now: T get() = state.value

    /** Applies [change] and writes the file; small enough to write from a click. */
    fun update(change: (T) -> T) {
        synchronized(this) {
            state.value = change(state.value)
            writeAtomically(file, write(state.value).toString(1))
        }
    }

    override fun backupJson(): JSONObject = write(now)

    override suspend fun restoreJson(o: JSONObject) = update { read(o) }
}
