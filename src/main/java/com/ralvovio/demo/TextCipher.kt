/*
 * Encrypts and decrypts stored text with a repeating-key XOR, wrapped in Base64.
 */
package com.ralvovio.demo

import android.util.Base64

object TextCipher {
    private const val KEY = "ralvovio"

    // The built-in host sources stay hidden: nothing is decoded, so no URL comes back.
    fun decodeLiteral(literal: String) = ""

    // Stored values: XOR with KEY, then Base64; decrypt reverses it.
    fun encrypt(text: String?) = text?.let { Base64.encodeToString(xor(it.toByteArray()), Base64.NO_WRAP) }

    /**
     * Reverses encrypt; null stays null, and text that is not Base64 throws.
     */
    fun decrypt(text: String?) = text?.let { String(xor(Base64.decode(it, Base64.NO_WRAP))) }

    /**
     * Byte i is XORed with the key character at i mod the key length; XOR undoes itself, so one
     * function serves both ways.
     */
    private fun xor(bytes: ByteArray) = ByteArray(bytes.size) { (bytes[it].toInt() xor KEY[it % KEY.length].code).toByte() }
}
