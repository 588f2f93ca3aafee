/*
 * Turns a host-list payload into plain text.
 */
package com.ralvovio.demo

import android.util.Base64

object PayloadDecoder {
    // A host-list payload is Base64; text that is not Base64 is taken as it is.
    fun decode(text: String): String = try {
        // Base64.decode throws IllegalArgumentException on bad input, which the catch turns into a
        // passthrough; decoded bytes are read as UTF-8.
        String(Base64.decode(text, Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        text
    }
}
