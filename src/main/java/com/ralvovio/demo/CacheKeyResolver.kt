/*
 * Resolves a value straight from the given cache with the inherited getValue; the call context
 * plays no part.
 */
package com.ralvovio.demo

/**
 * 基本解析
 */
class CacheKeyResolver<K, V, out T : V>(keySource: KeySource<K>, value: Int) :
        CacheBase.CacheBaseImpl<K, V, T>(keySource, value), ValueResolver<CacheBase<K, V>, V> {

    override fun resolve(cache: CacheBase<K, V>, context: CallContext<*>): T? {
        return getValue(cache)
    }
}
