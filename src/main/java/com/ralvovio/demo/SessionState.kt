/*
 * Derives the sign-in state from the stored cookie alone.
 */
package com.ralvovio.demo

object SessionState {
    // Active = signed in, i.e. a session cookie is stored.
    fun isActive() = !AppStore.get().cookie.isNullOrEmpty()
}
