package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralvovio.demo.LayoutRes
import com.ralvovio.demo.SignInStatus

/**
 * The account page (fragment_main_mine). User info is redrawn when the view is made, when the
 * page is shown, and on sign-in or user info events while the view exists.
 */
abstract class MainBaseMineFragment : ParentFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(LayoutRes.fragment_main_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshUserInfo()
    }

    override fun onPageShown() {
        super.onPageShown()
        refreshIfViewExists()
    }

    open fun refreshUserInfo() {}

    open fun onSignStatusChanged(status: SignInStatus) {
        refreshIfViewExists()
    }

    open fun onUserInfoUpdated(updated: String) {
        refreshIfViewExists()
    }

    private fun refreshIfViewExists() {
        if (view != null) refreshUserInfo()
    }
}
