/*
 * Base for the main screen: during setup it checks for an app update, and it offers signing in
 * again with stored credentials and loading user info on demand. Both account calls run on the io
 * scheduler and report back on the main thread, where an error reaches onFailure as a toast.
 * Subclasses supply the current pager page, which is told to refresh when the sign-in status
 * changes.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import com.ralvovio.demo.AccountRepository
import com.ralvovio.demo.CredentialStore
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.utils.AppUpdater
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.remote.RemoteConfig
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

abstract class MainBaseActivity : ParentActivity() {
    abstract fun getCurrentFragment(): ParentFragment?

    // Checks for a newer version; fetchVersion stores it as pending, and the dialog shows it.
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Runs from ParentActivity's onPostCreate; errors are only printed as a stack trace, so
        // the screen shows nothing.
        RemoteConfig.fetchVersion().subscribe({ AppUpdater.showUpdateDialog(this) }, { it.printStackTrace() })
    }

    // Signs in again with the stored credentials through the auto login path; saving the new
    // cookie announces the sign-in status.
    open fun onSignRequest(email: String) {
        val store = CredentialStore.get()
        val editor = UserEditor()
        editor.isAuto = true
        editor.email = store.email
        editor.password = store.password
        editor.code = store.code
        // Success needs no handling here; a failure hides the spinner and shows its message.
        AccountRepository.login(editor).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { onFailure(it.message) })
    }

    open fun onSignStatusChanged(status: SignInStatus) {
        // The page that is shown refreshes itself; with no current page nothing happens.
        getCurrentFragment()?.onPageShown()
    }

    // Runs block with the user once the user info is loaded.
    fun withUser(block: (User) -> Unit) {
        // block reads the user from UserSession once info() completes, not from info()'s own
        // result, and runs on the main thread.
        AccountRepository.info().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ block(UserSession.session()) }, { onFailure(it.message) })
    }
}
