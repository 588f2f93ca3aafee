/*
 * Hosts a three-page pager driven by a bottom navigation bar, and picks the layout, swipe support
 * and page contents by locale. Navigation taps and swipes both end in onPageSelected, which checks
 * the matching menu item and tells each cached ParentFragment whether it is shown or hidden.
 * Outside the Chinese locale, positions above 0 collapse to 1 through clampPosition, so only pages
 * 0 and 1 are reached. The activity registers with RxBus across onCreate and onDestroy and
 * forwards sign-in events to its base class.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.widget.NoScrollViewPager
import com.ralvovio.demo.AppUtils
import com.ralvovio.demo.R
import com.ralvovio.demo.ResourceManager
import com.ralvovio.demo.SignInStatus
import com.ralvovio.presentation.bean.User

class MainNewActivity : MainBaseActivity() {

    /**
     * Holds one fragment per pager position, so getItem and getCurrentFragment return the same
     * instances.
     */
    private val fragmentCache = SparseArray<ParentFragment>()
    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state,
     * and getCount stays 3 in every locale.
     */
    private val pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int { return 3 }
        override fun getItem(position: Int): Fragment {
            // A fragment is rebuilt when none is cached or the cached one is detached, so repeated
            // calls from onPageSelected otherwise return the same instance.
            if ((fragmentCache.get(position) == null) || fragmentCache.get(position).isDetached) {
                fragmentCache.put(position,
                                  when (position) {
                                      0 -> MainConnectFragment3.create()
                                      // Page 1 is the store page only in the Chinese locale, and
                                      // otherwise a MainMineFragment, which is the page
                                      // clampPosition routes to.
                                      1 -> if (AppUtils.isChineseLocale()) MainStorePageFragment.newInstance() else MainMineFragment.create()
                                      2 -> MainMineFragment.create()
                                      else -> MainConnectFragment3.create()
                                  })
            }
            return fragmentCache.get(position)
        }
        // Returning null means the adapter adds no state of its own when the activity saves its
        // state.
        override fun saveState(): Parcelable? { return null }
    }
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // The clamped index picks the menu item: position 2 outside the Chinese locale checks
            // item 1.
            val position = clampPosition(position)
            findViewById<BottomNavigationView>(R.id.bottomNavigate).menu.getItem(position).setChecked(true)
            for (i in 0 until pagerAdapter.count) {
                // Calling getItem here can create and cache fragments for pages that were not
                // built yet.
                val parentFragment = pagerAdapter.getItem(i) as ParentFragment
                if (i == position) { parentFragment.onPageShown() } else { parentFragment.onPageHidden() }
            }
        }
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionConnect -> {
                selectPage(0)
            }
            R.id.actionDiscover -> {
                // On the "v2b" channel the discover page opens only after withUser hands a user to
                // onUserLoaded, while other channels switch at once.
                if (ResourceManager.instance.channel() == "v2b") {
                    withUser({
                        onUserLoaded(it)
                    })
                } else {
                    selectPage(1)
                }
            }
            R.id.actionAbout -> {
                selectPage(2)
            }
            else -> {
                // Returning false for an unknown item tells the navigation bar not to mark it
                // selected.
                return false
            }
        }
        return true
    }
    private fun onUserLoaded(user: User) {
        selectPage(1)
    }

    // Without the store page, every page after the first maps to page 1
    private fun clampPosition(position: Int) = if ((position > 0) && !AppUtils.isChineseLocale()) 1 else position
    /**
     * Switches without animation, so selectPage(2) outside the Chinese locale lands on page 1.
     */
    private fun selectPage(position: Int) { findViewById<NoScrollViewPager>(R.id.viewPager).setCurrentItem(clampPosition(position), false) }

    //UI
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // A limit of 3 keeps every created page alive instead of destroying pages that are off
        // screen.
        findViewById<NoScrollViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<NoScrollViewPager>(R.id.viewPager).adapter = pagerAdapter
        findViewById<NoScrollViewPager>(R.id.viewPager).addOnPageChangeListener(pageChangeListener)
        findViewById<BottomNavigationView>(R.id.bottomNavigate).setOnNavigationItemSelectedListener({
            onNavigationItemSelected(it)
        })
    }
    /**
     * Reads the cache without calling getItem, so this is null when the current page's fragment
     * has not been built.
     */
    override fun getCurrentFragment(): ParentFragment? { return fragmentCache.get(findViewById<NoScrollViewPager>(R.id.viewPager).currentItem) }

    //RxBus
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the pager lookup below, which finds the view in it.
        setContentView(if (AppUtils.isChineseLocale()) R.layout.activity_main_new2 else R.layout.activity_main_new2_en)
        RxBus.get().register(this)
        // Swiping between pages is allowed only in the Chinese locale, and elsewhere pages change
        // only through the navigation bar.
        findViewById<NoScrollViewPager>(R.id.viewPager).setScrollable(AppUtils.isChineseLocale())
    }
    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    /**
     * These overrides only call super, and the annotations declare which bus tags reach this
     * instance on the main thread.
     */
    @Subscribe(tags = [Tag("sign_in_request")], thread = EventThread.MAIN_THREAD)
    override fun onSignRequest(email: String) { super.onSignRequest(email) }

    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    override fun onSignStatusChanged(status: SignInStatus) { super.onSignStatusChanged(status) }
}
