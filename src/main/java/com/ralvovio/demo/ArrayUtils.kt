/*
 * Give the first non-null argument or the first list element, or null if there is none; contains
 * is plain ==.
 */
package com.ralvovio.demo

object ArrayUtils {
    fun <T> firstNonNull(vararg items: T?): T? = items.firstOrNull { it != null }

    fun <T> firstOrNull(items: List<T>): T? = items.firstOrNull()

    fun contains(value: Any?, target: Any?) = value == target
}
