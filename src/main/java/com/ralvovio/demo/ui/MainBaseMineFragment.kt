/*
 * Wires the account page's rows to their screens and keeps its user info current through
 * refreshUserInfo, which subclasses fill in. Every later refresh goes through refreshIfViewExists,
 * so a call once the view is gone does nothing; onViewCreated calls refreshUserInfo directly
 * because the view has just been made.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralvovio.demo.ActivityLauncher
import com.ralvovio.demo.R
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.UserSession

/**
 * The account page (fragment_main_mine). User info is redrawn when the view is made, when the
 * page is shown, and on sign-in or user info events while the view exists. Showing the page to a
 * signed-in user loads the user info, whose user_info_updated redraws it. Its rows open the store,
 * orders, notifications, customer service and feedback screens.
 */
abstract class MainBaseMineFragment : ParentFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_main_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each row id maps to the screen class it opens; every id must exist in
        // fragment_main_mine, or setting the listener throws.
        mapOf(R.id.btnStore to StoreActivity::class.java, R.id.btnOrders to OrderListActivity::class.java,
            R.id.btnNotifications to NotificationActivity::class.java, R.id.btnCustomerService to CustomerServiceActivity::class.java,
            R.id.btnFeedback to FeedbackActivity::class.java)
            .forEach { (id, screen) -> view.findViewById<View>(id).setOnClickListener { ActivityLauncher.start(view.context, screen) } }
        refreshUserInfo()
    }

    override fun onPageShown() {
        super.onPageShown()
        // The empty block means only the request matters; signed-out users and activities that are
        // not a MainBaseActivity skip it.
        if (UserSession.getInstance().isSignedIn()) (activity as? MainBaseActivity)?.withUser { }
        refreshIfViewExists()
    }

    /**
     * Empty by default; subclasses draw the user info here.
     */
    open fun refreshUserInfo() {}

    open fun onSignStatusChanged(status: SignInStatus) {
        refreshIfViewExists()
    }

    open fun onUserInfoUpdated(updated: String) {
        refreshIfViewExists()
    }

    private fun refreshIfViewExists() {
        // view is null before onCreateView and after onDestroyView, when there is nothing to draw
        // into.
        if (view != null) refreshUserInfo()
    }
}
