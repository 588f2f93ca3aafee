/*
 * Text and collection emptiness helpers.
 */
package com.ralvovio.demo

object StringUtils {
    /**
     * Skips null and empty texts, e.g. (null, "", "a") gives "a"; when none is left the result is
     * the empty string.
     */
    fun firstNonEmpty(vararg texts: String?): String = texts.firstOrNull { !it.isNullOrEmpty() } ?: ""

    fun firstNotEmpty(text: String?, fallback: String) = firstNonEmpty(text, fallback)

    fun isEmpty(items: Collection<*>?) = items.isNullOrEmpty()
}
