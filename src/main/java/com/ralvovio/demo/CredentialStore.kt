/*
 * Singleton over the credentials store; the password goes through TextCipher on every save and
 * read, while email and code are kept as given.
 */
package com.ralvovio.demo

// The last sign-in's email, password (kept encrypted) and invite code, for signing in again.
class CredentialStore private constructor() {
    private val store = KeyValueStore("credentials")

    val email: String? get() = store.getString("email", null)
    val password: String? get() = TextCipher.decrypt(store.getString("password", null))
    val code: String? get() = store.getString("code", null)
    /**
     * True whenever an email is stored, whatever the password or session state.
     */
    val isLogin: Boolean get() = email != null

    fun save(email: String?, password: String?, code: String?) {
        store.putString("email", email)
        store.putString("password", TextCipher.encrypt(password))
        store.putString("code", code)
    }

    companion object {
        private val credentials = CredentialStore()
        fun get() = credentials
    }
}
