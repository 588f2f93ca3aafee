package com.ralvovio.demo

import com.hwangjr.rxbus.RxBus
import com.ralvovio.presentation.bean.SubLink
import com.ralvovio.presentation.bean.User

// The signed-in session: cookie, user, balance and subscription links.
class AppStore private constructor() {
    private val store = KeyValueStore("app_store")

    // The balance last fetched (stored under "token"), else the one in the saved user info.
    val balance: String? get() = store.getString("token", null) ?: user?.money
    val cookie: String? get() = store.getString("cookie", null)
    val user: User? get() = store.getObject("user", User::class.java)

    fun saveBalance(balance: String) = store.putString("token", balance)

    fun saveCookie(cookie: String?) {
        store.putString("cookie", cookie)
        RxBus.get().post("sign_in_status_changed", if (cookie.isNullOrEmpty()) SignInStatus.Guest else SignInStatus.User)
    }

    fun saveUser(user: User) {
        store.putObject("user", user)
        RxBus.get().post("user_info_updated", user.email)
    }

    fun saveSubLinks(links: SubLink?) = store.putObject("sub_links", links)

    fun clearSession() = saveCookie(null)

    fun logout() {
        store.clear()
        clearSession()
    }

    companion object {
        private val appStore = AppStore()
        fun get() = appStore
    }
}
