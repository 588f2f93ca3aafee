/*
 * Reads the signed-in user and the session cookie from AppStore through one shared accessor.
 */
package com.ralvovio.demo

import com.ralvovio.presentation.bean.User

// The signed-in user as last saved from the panel, and the session cookie.
object UserSession {
    fun session() = SessionAccessor.instance.get()

    fun getInstance() = SessionAccessor.instance

    class SessionAccessor private constructor() {
        /**
         * Falls back to an empty User when none is stored, so callers never get null.
         */
        fun get() = AppStore.get().user ?: User()
        val timestamp get() = get().timestamp
        val date get() = get().date
        fun isSignedIn() = SessionState.isActive()
        fun getCookieHeader() = AppStore.get().cookie ?: ""
        /**
         * Splits the cookie header on semicolons and trims each part, e.g. "a=1; b=2" gives [a=1,
         * b=2]; no cookie gives an empty list.
         */
        fun getCookies() = getCookieHeader().split(";").map { it.trim() }.filter { it.isNotEmpty() }

        companion object {
            val instance = SessionAccessor()
        }
    }
}
