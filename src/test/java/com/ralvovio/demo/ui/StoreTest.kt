/*
 * Covers the store list, the order screen with promo codes, and the purchase, staff and checkout
 * dialogs, all backed by the panel's plans, users and payments. Helpers chain: order opens
 * OrderActivity with the first panel plan parsed into a Plan extra and a promo typed in, purchase
 * presses its purchase button and returns the dialog, checkout picks a pay-type row and waits for
 * the CheckoutDialog, and confirm presses confirm and checks the toast. Store activities are kept
 * for teardown, and checkout results are collected in order in `results`.
 */
package com.ralvovio.demo.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonArray
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralvovio.demo.AccountRepository
import com.ralvovio.demo.AppStore
import com.ralvovio.demo.JsonParser
import com.ralvovio.demo.PanelTest
import com.ralvovio.demo.R
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.remote.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StoreTest : PanelTest() {
    /**
     * Filled only by checkouts opened with listen = true, one entry per reported outcome, in
     * order.
     */
    private val results = mutableListOf<Boolean>()
    private val stores = mutableListOf<ActivityController<StoreActivity>>()

    @After // the page listens on RxBus: stop it before the next test
    fun closeStores() = stores.forEach { it.pause().destroy() }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun View.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }
    private fun View.vis(id: Int) = findViewById<View>(id).visibility
    /**
     * Anything that is neither a dialog nor an activity fails the cast.
     */
    private fun Any.root() = if (this is android.app.Dialog) window!!.decorView else (this as android.app.Activity).window.decorView
    /**
     * The panel config is changed first, then refetched, so the app sees the change before the
     * screen under test is opened.
     */
    private fun fetch(change: () -> Unit) = change().also { RemoteConfig.fetchConfig().toBlocking().first() }

    @Suppress("UNCHECKED_CAST")
    private fun row(rv: RecyclerView, i: Int) = (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
        .let { a -> a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView }

    private fun store() = (Robolectric.buildActivity(StoreActivity::class.java).setup().also { stores += it }.get().supportFragmentManager
        .findFragmentById(R.id.fragmentStore) as MainStorePageFragment).view.let { it as PlusDefaultRecyclerView }
        .also { l -> idleUntil { l.recycler.visibility == View.VISIBLE } }

    private fun refresh(l: PlusDefaultRecyclerView) = l.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).let { s ->
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Unlike a pull, the spinner is not set beforehand, so this checks that the page turns
        // refreshing on itself.
        assertTrue(s.isRefreshing)
    }

    private fun order(promo: String = "") = Robolectric.buildActivity(OrderActivity::class.java, Intent(app, OrderActivity::class.java)
        .putExtra("data", JsonParser.parse(panel.plans[0].toString(), Plan::class.java))).setup()
        .also { it.get().findViewById<EditText>(R.id.inputPromo).setText(promo) }

    private fun purchase(a: OrderActivity): BasePurchaseDialog {
        a.findViewById<View>(R.id.btnPurchase).performClick()
        return ShadowDialog.getLatestDialog() as BasePurchaseDialog
    }

    private fun checkout(d: BasePurchaseDialog, type: Int = 0, listen: Boolean = true): CheckoutDialog {
        // type is the row index among the shown pay types, so its meaning shifts when a pay type
        // is disabled.
        row(d.findViewById(R.id.recycler), type).performClick()
        idleUntil { (ShadowDialog.getLatestDialog() as? CheckoutDialog)?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as CheckoutDialog).apply {
            // With listen false the dialog's own result listener is kept, so the outcome is not
            // added to results.
            if (listen) resultListener = object : CheckoutDialog.OnCheckoutResultListener { override fun onResult(success: Boolean) { results += success } }
        }
    }

    private fun confirm(c: CheckoutDialog, text: String) {
        c.findViewById<View>(R.id.btnConfirm).performClick()
        idleUntil { !c.isShowing }
        assertEquals(text, toast())
    }

    @Test // rows, purchase button, sign-in reload, error + retry, refresh replaces
    fun planList() {
        val l = store()
        // The store lists two plans, and the first row's price text repeats the value shown in the
        // reset frequency field.
        assertEquals(2, l.adapter.itemCount)
        val r = row(l.recycler, 0)
        assertEquals(listOf("Basic", "￥10.0 (100 / 30)", "Lv.1", "2", "100Mbps", "30 days", "1 days", "100 / 30"), r.texts(R.id.textName,
            R.id.textPrice, R.id.textLevel, R.id.textClient, R.id.textSpeed, R.id.textAccountValid, R.id.textResetCycle, R.id.textResetFreq))
        // The second plan's content list is bound the same way, one level down.
        assertEquals(listOf("All lines"), row(row(l.recycler, 1).findViewById(R.id.recyclerContent), 0).texts(R.id.textContent))
        assertEquals(2, r.findViewById<RecyclerView>(R.id.recyclerContent).adapter!!.itemCount)
        assertEquals(View.VISIBLE, r.vis(R.id.groupInfoBottom))
        r.findViewById<View>(R.id.btnPurchase).performClick()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(OrderActivity::class.java.name to "Basic", i.component!!.className to i.getParcelableExtra<Plan>("data")!!.name)
        // Replacing the first plan's content with a string makes the reload triggered by sign-up
        // fail; the content is put back before the retry.
        val content = panel.plans[0].remove("content")
        panel.plans[0].addProperty("content", "broken")
        signUp()
        idleUntil { l.vis(R.id.textError) == View.VISIBLE }
        panel.plans[0].add("content", content)
        l.findViewById<View>(R.id.textError).performClick()
        assertEquals(View.VISIBLE, l.vis(R.id.progressLoading))
        idleUntil { l.recycler.visibility == View.VISIBLE }
        panel.plans[0].addProperty("name", "Basic+")
        refresh(l)
        // Only the name changes and the count stays at 2, so a refresh replaces rows rather than
        // appending them.
        idleUntil { row(l.recycler, 0).texts(R.id.textName) == listOf("Basic+") }
        assertEquals(2, l.adapter.itemCount)
    }

    @Test // loginless reads paid plans (none: empty state); target 5 hides the bottom group
    fun loginlessAndStaffPlans() {
        // With loginless mode on, only paid plans are listed: the first plan at price 0 is
        // dropped, and with both at 0 the list shows its empty state.
        fetch { panel.config.apply { addProperty("loginless", 1); addProperty("loginlessLink", "x"); addProperty("target", 5) } }
        panel.plans[0].addProperty("price", 0)
        val l = store()
        val r = row(l.recycler, 0)
        assertEquals(1 to listOf("Pro"), l.adapter.itemCount to r.texts(R.id.textName))
        // Target 5 hides the bottom info group on the rows.
        assertEquals(View.GONE, r.vis(R.id.groupInfoBottom))
        panel.plans[1].addProperty("price", 0)
        refresh(l)
        idleUntil { l.vis(R.id.textEmpty) == View.VISIBLE }
    }

    @Test
    fun orderPromo() {
        signUp()
        val a = order().get()
        assertEquals(listOf("Basic", "Basic", "10.00", "10.00"), a.root().texts(R.id.textName, R.id.textOrderName, R.id.textOrderPrice, R.id.textAmount))
        assertEquals(2, a.findViewById<RecyclerView>(R.id.recyclerContent).adapter!!.itemCount)
        assertEquals(View.GONE, a.root().vis(R.id.layoutDiscount))
        val promo = a.findViewById<EditText>(R.id.inputPromo)
        val check = a.findViewById<View>(R.id.btnPromo)
        check.performClick()
        // An empty promo is refused with a toast before any request; "BAD" is refused by the
        // panel.
        assertEquals("Please enter a promo code", toast())
        promo.setText("BAD")
        check.performClick()
        idleUntil { toast() == "Unknown promo code" }
        promo.setText("WELCOME20")
        check.performClick()
        idleUntil { a.root().vis(R.id.layoutDiscount) == View.VISIBLE }
        // The accepted code takes 2.00 off the 10.00 price, so the amount shown is 8.00.
        assertEquals(listOf("-2.00", "8.00"), a.root().texts(R.id.textDiscount, R.id.textAmount))
    }

    @Test // pay types, prices, balance, payment -> checkout, balance purchase refused then done
    fun purchaseDialog() {
        signUp()
        // A balance of 5.0 is below the 8.00 amount, so paying from the balance fails; with 50.0
        // it succeeds and leaves 50 − 8 = 42.
        panel.users[0].money = 5.0
        val a = order("WELCOME20").get()
        val d = purchase(a) as PurchaseDialog
        idleUntil { d.root().texts(R.id.textBalance, R.id.textPromo) == listOf("5.00", "-2.00") }
        assertEquals(listOf("Basic", "10.00", "8.00"), d.root().texts(R.id.textName, R.id.textPrice, R.id.textAmount))
        val types = d.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("Alipay", "WeChat Pay", "USDT-Trc20"), (0..2).flatMap { row(types, it).texts(R.id.textName) })
        assertEquals(3, types.adapter!!.itemCount)
        d.findViewById<View>(R.id.btnConfirm).performClick()
        idleUntil { toast() == "Payment failed" }
        panel.users[0].money = 50.0
        d.findViewById<View>(R.id.btnConfirm).performClick()
        idleUntil { a.isFinishing }
        assertEquals("Purchase successful" to 42.0, toast() to panel.users[0].money)
        val b = order("WELCOME20").get()
        // Pay type 1 leads to checkout; payment "1" is marked paid before confirm, so the
        // discounted 8.0 is recorded as paid.
        checkout(purchase(b), 1, listen = false).also { panel.markPaid("1") }.findViewById<View>(R.id.btnConfirm).performClick()
        idleUntil { b.isFinishing }
        assertEquals("Purchase successful" to 8.0, toast() to panel.payments.getValue("1").amount)
    }

    @Test // staff dialog (target 5): confirm on onRestart after an outside payment; the balance button
    fun staffDialog() {
        // Target 5 opens the staff dialog, which shows a balance button instead of the balance
        // text.
        fetch { panel.config.addProperty("target", 5) }
        signUp()
        val c = order()
        val d = purchase(c.get()) as StaffPurchaseDialog
        assertEquals(View.VISIBLE to View.GONE, d.root().vis(R.id.btnBalance) to d.root().vis(R.id.textBalance))
        // The dialog needs the loaded user, so the test waits for it before opening checkout.
        idleUntil { AppStore.get().user != null }
        checkout(d)
        panel.markPaid("1")
        // The payment is marked paid outside the app, and the activity's restart is what triggers
        // the confirmation.
        c.pause().stop().restart().start().resume()
        idleUntil { c.get().isFinishing }
        assertEquals("Purchase successful", toast())
        panel.users[0].money = 50.0
        val a = order().get()
        purchase(a).findViewById<View>(R.id.btnBalance).performClick()
        idleUntil { a.isFinishing }
        // The balance button buys without a promo, so 50.0 less the 10.00 price leaves 40.0.
        assertEquals(40.0, panel.users[0].money, 0.001)
    }

    @Test // QR, amount, Alipay link; balance check, unpaid, code check; wechat disabled; close; failure
    fun checkoutDialog() {
        // Turning one pay type off leaves two rows in the purchase dialog below.
        fetch { panel.config.getAsJsonObject("paymentConfig").addProperty("wechat", 0) }
        signUp()
        panel.users[0].money = 10.0
        val c = checkout(purchase(order().get()))
        val url = "${panel.baseUrl}pay/1"
        val bmp = (c.findViewById<ImageView>(R.id.imageCode).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // The QR bitmap's pixels are decoded back to text; PURE_BARCODE tells the reader the image
        // holds only the code.
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text)
        assertEquals(listOf("￥10.00"), c.root().texts(R.id.textMoney))
        c.findViewById<View>(R.id.btnAlipay).performClick()
        // The pay URL is Uri-encoded into the query of a deep link started as an activity.
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(url), shadowOf(app).nextStartedActivity.dataString)
        // With activity checks on, the deep link no longer resolves, so the next click shows the
        // failure toast instead.
        shadowOf(app).checkActivities(true)
        c.findViewById<View>(R.id.btnAlipay).performClick()
        assertEquals("Could not open Alipay", toast())
        confirm(c, "Payment failed") // unpaid: balance 10 < 10 + 10
        panel.users[0].money = 20.0
        confirm(checkout(purchase(order().get())), "Payment successful") // topped up: 20 >= 10 + 10
        val d = purchase(order().get())
        assertEquals(listOf("Alipay", "USDT-Trc20"), (0..1).flatMap { row(d.findViewById(R.id.recycler), it).texts(R.id.textName) })
        checkout(d, 1).also { assertEquals(View.GONE, it.root().vis(R.id.btnAlipay)) }.findViewById<View>(R.id.btnClose).performClick()
        val f = checkout(purchase(order().get()))
        // The only host now points at a missing path, so after selectHost and resetApi the confirm
        // request gets "Not found".
        fetch { panel.config.add("hosts", JsonArray().apply { add("${panel.baseUrl}gone/") }) }
        RemoteConfig.selectHost().toBlocking().first()
        AccountRepository.resetApi()
        confirm(f, "Not found")
        // Four listened checkouts are opened above but only three results are expected, so this
        // also pins which outcomes report at all.
        assertEquals(listOf(true, false, false), results)
    }
}
