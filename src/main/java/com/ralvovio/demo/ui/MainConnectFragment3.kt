/*
 * Shows one status line built from a string resource and the count of domain rules in
 * ConnectSettings, redrawn when the view is made and whenever the pager shows the page.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvovio.connect.ConnectSettings
import com.ralvovio.demo.R

/**
 * The connect page. This app has no VPN, so it shows that it is not connected and how many
 * routing rules the config handed over.
 */
class MainConnectFragment3 : ParentFragment() {
    companion object {
        fun create() = MainConnectFragment3()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_main_connect, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showStatus()
    }

    override fun onPageShown() {
        super.onPageShown()
        showStatus()
    }

    private fun showStatus() {
        // view? skips the update when there is no view, and getString needs the fragment attached;
        // a null rule list counts as 0, e.g. 12 rules add a second line reading 12 routing rules.
        view?.findViewById<TextView>(R.id.textStatus)?.text = getString(R.string.text_not_connected) + "\n${ConnectSettings.getDomainRules()?.size ?: 0} routing rules"
    }
}
