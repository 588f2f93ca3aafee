/*
 * Turns a key into lowercase hex, two digits per byte, e.g. "A" becomes "41".
 */
package com.ralvovio.demo

object KeyCodec {
    // A stored key is the hex of its UTF-8 bytes.
    fun encode(key: String) = key.toByteArray().joinToString("") { "%02x".format(it) }
}
