/*
 * Small helpers that keep numbers within bounds.
 */
package com.ralvovio.demo

object MathUtils {
    /**
     * Returns min when value is smaller, e.g. atLeast(3, 10) is 10; clamp below throws when min is
     * over 100.
     */
    fun atLeast(value: Long, min: Long): Long = maxOf(value, min)

    // A percentage kept within min..100, so a bar always shows at least a sliver.
    fun clamp(percent: Int, min: Int): Int = percent.coerceIn(min, 100)
}
