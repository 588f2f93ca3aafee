package com.ralvovio.demo

/**
 * The number this text holds, or null when it holds none (e.g. "" or "abc").
 */
fun String.parseFloatOrNull(): Float? = toFloatOrNull()
