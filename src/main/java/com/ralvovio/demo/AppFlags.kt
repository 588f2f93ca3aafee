/*
 * One compile-time constant, false, inlined wherever it is used.
 */
package com.ralvovio.demo

object AppFlags {
    const val CODE_REGISTER_DEFAULT = false
}
