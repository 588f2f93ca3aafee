package com.ralvovio.demo

/**
 * A cache holding numbered values under each key.
 */
interface CacheBase<K, V> {
    fun get(key: K, index: Int): V?

    /**
     * Reads value number [value] under the key that [keySource] gives.
     */
    open class CacheBaseImpl<K, V, out T : V>(private val keySource: KeySource<K>, private val value: Int) {
        @Suppress("UNCHECKED_CAST")
        fun getValue(cache: CacheBase<K, V>): T? = cache.get(keySource.key(), value) as T?
    }
}

fun interface KeySource<K> {
    fun key(): K
}

/**
 * What a lookup is made for; resolvers may ignore it.
 */
interface CallContext<X>

interface ValueResolver<C, V> {
    fun resolve(cache: C, context: CallContext<*>): V?
}
