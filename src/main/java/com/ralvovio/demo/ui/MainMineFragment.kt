/*
 * Fills the profile screen from the shared UserSession and keeps it in step with sign-in and
 * user-info events from RxBus. The fragment registers with the bus in onCreate and unregisters in
 * onDestroy, and its two event handlers pass straight to the base class. refreshUserInfo writes
 * VIP details, avatar, traffic figures and balance into the view, or blanks name and email for
 * users who are not VIP.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.demo.MathUtils
import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.R
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.utils.ImageLoader

class MainMineFragment : MainBaseMineFragment() {

    companion object {
        fun create(): MainMineFragment { return MainMineFragment() }
    }

    //UI
    override fun refreshUserInfo() {
        super.refreshUserInfo()
        if (UserSession.session().isVip) {
            // Every line in both branches dereferences view!!, so refreshUserInfo must run only
            // while the fragment's view exists.
            view!!.findViewById<TextView>(R.id.textVip).text = getString(R.string.user_vip_level_format, UserSession.session().vipLevel.toString())
            view!!.findViewById<TextView>(R.id.textName).text = UserSession.session().userName
            view!!.findViewById<TextView>(R.id.textEmail).text = "Email: " + UserSession.session().email
            view!!.findViewById<TextView>(R.id.textVipExpireDate).text = UserSession.session().vipExpireDate
            ImageLoader.load(context, view!!.findViewById<ImageView>(R.id.image), UserSession.session().avatar)
            // trafficData is read by index: 0 feeds the total field, 1 the used field and 2 the
            // today field.
            val data = UserSession.session().trafficData
            view!!.findViewById<TextView>(R.id.textTrafficTotal).text = PriceFormatter.formatTraffic(data.get(0))
            view!!.findViewById<TextView>(R.id.textTrafficUsed).text = PriceFormatter.formatTraffic(data.get(1))
            view!!.findViewById<TextView>(R.id.textTrafficToday).text = PriceFormatter.formatTraffic(data.get(2))
            view!!.findViewById<TextView>(R.id.textTrafficProgress).text = PriceFormatter.formatTraffic(data.get(1)) + " / " + PriceFormatter.formatTraffic(data.get(0))
            // Percentage used: the total first goes through MathUtils.atLeast with 1L, then
            // used*100/total is computed in Long integer division (300 used of 1200 gives 25)
            // before the Int is passed to MathUtils.clamp with 3.
            view!!.findViewById<ProgressBar>(R.id.progressTraffic).progress = MathUtils.clamp(MathUtils.atLeast(data.get(0), 1L).let { data.get(1) * 100 / it }.toInt(),3)
            view!!.findViewById<TextView>(R.id.textMoney).text = UserSession.session().money
        } else {
            // Only name and email are blanked for users who are not VIP, so the other fields keep
            // whatever they last showed.
            view!!.findViewById<TextView>(R.id.textName).text = ""
            view!!.findViewById<TextView>(R.id.textEmail).text = ""
        }
    }

    //RxBus
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here and unregistering in onDestroy keeps the subscription for the
        // fragment's whole lifetime, across any view recreation.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    /**
     * These annotated overrides only call super, and the annotations declare which tags the bus
     * delivers to this instance on the main thread.
     */
    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    override fun onSignStatusChanged(status: SignInStatus) { super.onSignStatusChanged(status) }

    @Subscribe(tags = [Tag("user_info_updated")], thread = EventThread.MAIN_THREAD)
    override fun onUserInfoUpdated(updated: String) {
        super.onUserInfoUpdated(updated)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
