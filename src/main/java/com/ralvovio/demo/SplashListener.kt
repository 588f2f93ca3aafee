/*
 * A callback with no arguments, so a Kotlin lambda can be passed wherever a listener is needed.
 */
package com.ralvovio.demo

fun interface SplashListener {
    fun call()
}
