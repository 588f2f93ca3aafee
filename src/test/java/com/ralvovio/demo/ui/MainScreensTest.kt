/*
 * Drives the main activity and its pages, the order list and the notification list against the
 * panel's seeded data. Every main activity built through main() is kept in `mains` so closeMains
 * can pause, stop and destroy it, because its pages listen on RxBus. Helpers read views directly:
 * row builds and binds the first list row through the adapter, and refresh calls the
 * SwipeRefreshLayout listener the way a pull does. Tests change panel users, orders or seed data,
 * then wait with idleUntil on the visible state.
 */
package com.ralvovio.demo.ui

import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.ralvovio.common.widget.NoScrollViewPager
import com.ralvovio.connect.ConnectSettings
import com.ralvovio.demo.AccountRepository
import com.ralvovio.demo.AppStore
import com.ralvovio.demo.PanelTest
import com.ralvovio.demo.R
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.stubs.panel.PanelServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainScreensTest : PanelTest() {
    private val mains = mutableListOf<ActivityController<MainNewActivity>>()

    @After // the activity and its pages listen on RxBus: stop them before the next test
    fun closeMains() = mains.forEach { it.pause().stop().destroy() }

    private fun main() = Robolectric.buildActivity(MainNewActivity::class.java).setup().also { mains += it }.get()
    private val MainNewActivity.pager get() = findViewById<NoScrollViewPager>(R.id.viewPager)
    private fun MainNewActivity.nav(id: Int) { findViewById<BottomNavigationView>(R.id.bottomNavigate).selectedItemId = id }
    /**
     * onTouchEvent returns whether the pager took the down event, so false means swiping is
     * disabled.
     */
    private fun swipes(v: View) = v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    private fun buy(plan: String) {
        // The first panel user is funded before buying so the purchase can be charged.
        panel.users[0].money = 30.0
        AccountRepository.purchasePlan(PurchaseEditor().also { it.planId = plan }).toBlocking().first()
    }
    private fun refresh(r: View): SwipeRefreshLayout = r.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).also { s ->
        s.isRefreshing = true // as a pull does
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
    private fun row(r: PlusDefaultRecyclerView, vararg ids: Int): List<String> {
        @Suppress("UNCHECKED_CAST") val ad = r.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Only view type 0 at position 0 is built, so this reads the first row only.
        val vh = ad.createViewHolder(r.recycler, 0).also { ad.bindViewHolder(it, 0) }
        return ids.map { text(vh.itemView, it) }
    }

    @Test // outside China page 1 is the mine page, positions clamped, pages told when shown; update dialog
    fun mainScreenElsewhere() {
        signUp()
        val a = main()
        // After sign-up, starting the main screen shows the update dialog, and its message matches
        // the panel's version content.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(panel.version["content"].asString, ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertEquals(3, a.pager.adapter!!.count)
        // Outside the Chinese locale the pager has three pages and refuses swipes.
        assertFalse(swipes(a.pager))
        assertEquals("Not connected\n1 routing rules", text(a.getCurrentFragment()!!.view!!, R.id.textStatus))
        a.nav(R.id.actionAbout)
        assertEquals(1, a.pager.currentItem)
        assertTrue(a.getCurrentFragment() is MainMineFragment)
        ConnectSettings.setDomainRules(arrayOf("a", "b"))
        a.nav(R.id.actionConnect)
        // With two domain rules set, returning to the connect page refreshes its status from one
        // rule to two, so pages update when shown.
        assertEquals("Not connected\n2 routing rules", text(a.getCurrentFragment()!!.view!!, R.id.textStatus))
    }

    @Test // Chinese locale: store page 1, swiping, page 1 only once the user is loaded (v2b)
    fun mainScreenInChina() {
        val locale = Locale.getDefault()
        // The default locale is global for the JVM, so it is restored in finally before later
        // tests run.
        Locale.setDefault(Locale.CHINA)
        try {
            val a = main()
            assertTrue(swipes(a.pager))
            a.nav(R.id.actionDiscover)
            // Before sign-in, the discover item only shows a toast and the pager stays on page 0.
            idleUntil { ShadowToast.getTextOfLatestToast() == "Not signed in" }
            assertEquals(0, a.pager.currentItem)
            signUp()
            a.nav(R.id.actionDiscover)
            // After sign-up the same item moves to page 1 once the user has loaded, so the test
            // waits for it.
            idleUntil { a.pager.currentItem == 1 }
            assertTrue(a.getCurrentFragment() is MainStorePageFragment)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test // shown to a user who bought a plan, the page loads the info; VIP fields; cleared on sign-out
    fun minePage() {
        signUp()
        buy("1")
        // 25L shl 30 is 25 × 1073741824 bytes, shown as "25.00 GB", and against 100 GB in total
        // the progress bar reads 25; 1L shl 30 is shown as "1.00 GB".
        val u = panel.users[0].also { it.used = 25L shl 30; it.today = 1L shl 30 }
        val a = main()
        a.nav(R.id.actionAbout)
        val v = a.getCurrentFragment()!!.view!!
        idleUntil { text(v, R.id.textName) == "Tester" }
        // The balance shows 20.00: the 30.0 set by buy less the plan's charge.
        assertEquals(listOf("VIP level 1", "Email: ${u.email}", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(u.expire),
                "100.00 GB", "25.00 GB", "1.00 GB", "25.00 GB / 100.00 GB", "20.00"),
                listOf(R.id.textVip, R.id.textEmail, R.id.textVipExpireDate, R.id.textTrafficTotal, R.id.textTrafficUsed,
                        R.id.textTrafficToday, R.id.textTrafficProgress, R.id.textMoney).map { text(v, it) })
        assertEquals(25, v.findViewById<ProgressBar>(R.id.progressTraffic).progress)
        assertTrue((v.findViewById<View>(R.id.image).tag as String).startsWith(panel.baseUrl + "avatar/"))
        AppStore.get().logout()
        // Logging out empties the name and e-mail fields without rebuilding the page.
        idleUntil { text(v, R.id.textName) == "" }
        assertEquals("", text(v, R.id.textEmail))
    }

    @Test // each row of the account page opens its screen
    fun minePageRows() {
        signUp()
        val v = main().also { it.nav(R.id.actionAbout) }.getCurrentFragment()!!.view!!
        // nextStartedActivity hands back each started intent once, so every click is paired with
        // the activity it opened.
        assertEquals(listOf(StoreActivity::class.java, OrderListActivity::class.java, NotificationActivity::class.java,
                CustomerServiceActivity::class.java, FeedbackActivity::class.java).map { it.name },
                listOf(R.id.btnStore, R.id.btnOrders, R.id.btnNotifications, R.id.btnCustomerService, R.id.btnFeedback)
                        .map { v.findViewById<View>(it).performClick(); shadowOf(app).nextStartedActivity.component!!.className })
    }

    @Test // failure view with retry (loading), empty view, refresh lists the panel's order
    fun orderList() {
        signUp()
        // The price "x" cannot be read, so the first load shows the failure view.
        panel.orders.add(PanelServer.Order(1, JsonObject().also { it.addProperty("price", "x") }, "1", Date()))
        val a = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        val r = a.findViewById<PlusDefaultRecyclerView>(R.id.recycler)
        idleUntil { shown(r, R.id.textError) }
        panel.orders.clear()
        // Retrying shows the loading view at once; with the orders cleared it then ends on the
        // empty view.
        r.findViewById<View>(R.id.textError).performClick()
        assertTrue(shown(r, R.id.progressLoading))
        idleUntil { shown(r, R.id.textEmpty) }
        buy("2")
        refresh(r)
        idleUntil { shown(r, R.id.recyclerView) }
        assertEquals(1, r.adapter!!.itemCount)
        // The order created by buy("2") is listed after a refresh, with its creation time
        // formatted to the minute.
        assertEquals(listOf("Pro", "30.00", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(panel.orders[0].createTime)),
                row(r, R.id.textName, R.id.textPrice, R.id.textDate))
    }

    @Test // the panel's notification listed, refresh replaces the row, an unreadable answer shows the failure view
    fun notifications() {
        signUp()
        val a = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        val r = a.findViewById<PlusDefaultRecyclerView>(R.id.recycler)
        idleUntil { r.adapter!!.itemCount == 1 }
        val s = refresh(r)
        idleUntil { !s.isRefreshing }
        assertEquals(1, r.adapter!!.itemCount)
        assertEquals(listOf("", "Welcome! New lines were added this week.", "2025-01-01 10:00:00"),
                row(r, R.id.textTitle, R.id.textContent, R.id.textDate))
        panel.stop()
        // The new seed replaces the notification's date string with an object, so the next load
        // cannot be read; config, host and API are reset and sign-up is repeated against this
        // server.
        panel = PanelServer(File("target/bad-seed.json").also {
            it.writeText(File("stubs/panel/seed.json").readText().replace("\"2025-01-01 10:00:00\"", "{}"))
        }).start().also { it.usePanelHost() }
        RemoteConfig.fetchConfig().toBlocking().first()
        RemoteConfig.selectHost().toBlocking().first()
        AccountRepository.resetApi()
        signUp()
        refresh(r)
        idleUntil { shown(r, R.id.textError) }
    }
}
