/*
 * Opens a web page built from the remote base URL plus the user's email and nickname as query
 * parameters, with the toolbar hidden.
 */
package com.ralvovio.demo.ui

import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.ralvovio.demo.R
import com.ralvovio.demo.UserSession
import com.ralvovio.presentation.remote.RemoteConfig

class CustomerServiceActivity : ParentPlusWebActivity() {

    /**
     * The path is appended straight after baseUrl, so the base must end with a slash, for example
     * "<base>crisp?email=name%40users.example&nickname=".
     */
    private fun buildCrispUrl(): String {
        val baseUrl = RemoteConfig.baseUrl
        val builder = StringBuilder()
        builder.append(baseUrl).append("crisp")

        val acc = UserSession.getInstance()
        val isSocialLogin = acc.get().isSocialLogin
        // Social logins prefer socialEmail and fall back to email; the nickname is sent only for
        // social logins, and is empty otherwise.
        val email = if (isSocialLogin) (acc.get().socialEmail ?: acc.get().email) else acc.get().email
        val nickname = if(isSocialLogin) (acc.get().nickname ?: "") else ""

        // A value without "@" gets a fixed domain appended, so the email parameter always has the
        // form of an address.
        builder.append("?email=" + Uri.encode(if (email.contains("@")) email else (email + "@users.example")))
        builder.append("&nickname=" + Uri.encode(nickname))

        return builder.toString()
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        loadUrl(buildCrispUrl())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar).setVisibility(View.GONE)
    }
}
