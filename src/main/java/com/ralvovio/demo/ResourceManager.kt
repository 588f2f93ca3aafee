/*
 * One shared helper that reads string resources through the app context and names the build's
 * channel.
 */
package com.ralvovio.demo

class ResourceManager private constructor() {
    /**
     * Reads through AppHolder's context, so callers need no context of their own.
     */
    fun getString(id: Int): String = AppHolder.getInstance().getContext().getString(id)

    // The build's channel: its store page is the v2b one (fragment_main_store_v2b).
    fun channel(): String = "v2b"

    companion object {
        val instance = ResourceManager()
    }
}
