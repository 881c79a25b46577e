package com.telronix.platform

/**
 * A small map that keeps at most [maxSize] entries, dropping the least recently used first.
 * Thread-safe: readers on the UI thread and a fetching coroutine may share one.
 */
class LruMap<K, V>(private val maxSize: Int) {
    // Access order: a read moves the entry to the end, so the eldest is the least recently used.
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > maxSize
    }

    operator fun get(key: K): V? = synchronized(map) { map[key] }

    operator fun set(key: K, value: V) {
        synchronized(map) { map[key] = value }
    }
}
