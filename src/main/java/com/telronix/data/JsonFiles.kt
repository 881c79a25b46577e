package com.telronix.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * One JSON object kept in memory and mirrored to [file]. Every change rewrites the whole file
 * through a temporary sibling and an atomic rename, so a crash mid-write leaves the previous
 * version intact rather than a half-written one. A missing or unreadable file reads as empty,
 * which makes every value fall back to its default.
 */
internal class JsonDoc(private val file: File) {
    private val root: JSONObject = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    // Held from the change to the end of the write, so the file never goes back to an older text.
    private val writing = Mutex()

    fun opt(key: String): Any? = synchronized(root) { root.opt(key) }

    /** Runs [change] on the live object, then writes the file once. */
    suspend fun edit(change: (JSONObject) -> Unit) = writing.withLock {
        val text = synchronized(root) { change(root); root.toString(1) }
        withContext(Dispatchers.IO) { writeAtomically(file, text) }
    }
}

/** Writes [text] to [file] by way of a temporary file and a rename. */
internal fun writeAtomically(file: File, text: String) = synchronized(file.absolutePath.intern()) {
    file.parentFile?.mkdirs()
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(text)
    try {
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * One stored value: a [StateFlow] seeded from the document (or [default]) and written back on
 * [set]. [write] turns the value into something JSONObject stores; [read] turns it back and may
 * throw on a damaged entry, which then reads as [default].
 */
internal class Pref<T>(
    private val doc: JsonDoc,
    private val key: String,
    private val default: T,
    private val write: (T) -> Any?,
    private val read: (Any) -> T,
) {
    private val state = MutableStateFlow(doc.opt(key)?.let { runCatching { read(it) }.getOrNull() } ?: default)
    val flow: StateFlow<T> = state.asStateFlow()
    val value: T get() = state.value

    suspend fun set(next: T) {
        state.value = next
        persist()
    }

    /** Applies [change] atomically to the current value. */
    suspend fun update(change: (T) -> T) {
        state.update(change)
        persist()
    }

    suspend fun reset() = set(default)

    // Writes the value current at the time of writing, so racing setters leave the newest one.
    private suspend fun persist() = doc.edit { root ->
        val out = write(state.value)
        if (out == null) root.remove(key) else root.put(key, out)
    }
}

internal fun JsonDoc.bool(key: String, default: Boolean) = Pref(this, key, default, { it }, { it as Boolean })
internal fun JsonDoc.long(key: String, default: Long) = Pref(this, key, default, { it }, { (it as Number).toLong() })
internal fun JsonDoc.int(key: String, default: Int) = Pref(this, key, default, { it }, { (it as Number).toInt() })
internal fun JsonDoc.string(key: String, default: String) = Pref(this, key, default, { it }, { it as String })
internal fun JsonDoc.longs(key: String) =
    Pref(this, key, emptySet<Long>(), { JSONArray(it.toList()) }, { a -> (a as JSONArray).map { (it as Number).toLong() }.toSet() })
internal fun JsonDoc.strings(key: String) =
    Pref(this, key, emptyList<String>(), { JSONArray(it) }, { a -> (a as JSONArray).map { it as String } })

/** An enum stored by name; a name this build doesn't know reads as [default]. */
internal inline fun <reified E : Enum<E>> JsonDoc.enum(key: String, default: E) =
    Pref(this, key, default, { it.name }, { enumValueOf<E>(it as String) })

/** A value stored as a JSON object through its own codec. */
internal fun <T> JsonDoc.obj(key: String, default: T, write: (T) -> JSONObject, read: (JSONObject) -> T) =
    Pref(this, key, default, write, { read(it as JSONObject) })

/** A list of records stored as a JSON array; entries that fail to read are dropped. */
internal fun <T> JsonDoc.records(key: String, write: (T) -> JSONObject, read: (JSONObject) -> T) =
    Pref(this, key, emptyList(), { list -> JSONArray(list.map(write)) }, { a ->
        (a as JSONArray).mapNotNull { o -> runCatching { read(o as JSONObject) }.getOrNull() }
    })

/** [JSONObject.optString] that gives null for a missing or JSON-null entry. */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
