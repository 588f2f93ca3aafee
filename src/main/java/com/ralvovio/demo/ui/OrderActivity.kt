/*
 * Order screen for one Plan read from the intent extras under "data", showing its name, its
 * content lines and a price summary. A promo check goes through PromoViewModel, and a successful
 * result is stored in promo, after which updateSummary recalculates the discount and the total.
 * Purchasing opens one of two dialog types, chosen by RemoteConfig.target. When the purchase
 * succeeds, the dialog is dismissed and the activity finishes. Both the promo button and the
 * purchase button run their work inside withUserInfo. When the activity is restarted, onRestart
 * asks a still-showing dialog to confirm.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.R
import com.ralvovio.demo.SpacingItemDecoration
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PromoViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel

class OrderActivity : ParentActivity() {

    private lateinit var promoViewModel: PromoViewModel
    private lateinit var userInfoViewModel: UserInfoViewModel
    private var plan: Plan? = null
    /**
     * Null until a promo check succeeds. While it is null, the discount row stays hidden and the
     * total equals the formatted plan price.
     */
    private var promo: Promo? = null
    private val contentAdapter = ContentAdapter(appContext())
    /**
     * Kept as a field so that onRestart can reach the dialog after the user leaves and returns.
     */
    private var purchaseDialog: BasePurchaseDialog? = null

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        plan = intent.extras?.getParcelable("data")
        findViewById<TextView>(R.id.textName).text = plan?.name
        findViewById<RecyclerView>(R.id.recyclerContent).also {
            it.layoutManager = LinearLayoutManager(appContext())
            it.adapter = contentAdapter
            it.addItemDecoration(SpacingItemDecoration(appContext().resources.getDimensionPixelSize(R.dimen.size_5)))
        }
        // Each segment of contentExtra between semicolons becomes one row; for example, "A;B"
        // gives two rows. A missing plan or missing content passes null as the data.
        contentAdapter.setData(plan?.content?.contentExtra?.split(";"), false)
        // Runs before any promo exists, so only the plan's price is shown and the discount row is
        // hidden.
        updateSummary()
        findViewById<Button>(R.id.btnPurchase).setOnClickListener {
            requestPurchase()
        }
        findViewById<ImageView>(R.id.btnPromo).setOnClickListener {
            verifyUserForPromo()
        }

        promoViewModel = ViewModelProviders.of(this).get(PromoViewModel::class.java)
        promoViewModel.observerData(this) {
            // Paired with the showLoading call in verifyUserForPromo and runs for every result
            // type.
            hideLoading()
            if (it is Resource.Success) {
                // A Success result with null data keeps whatever promo was applied before.
                it.data?.also { data ->
                    promo = data
                    updateSummary()
                }
            } else if (it is Resource.Failure) {
                // Falls back to an empty message when the throwable carries none.
                showError(it.throwable.message ?: "")
            } else {
                DebugLog.log("when - else empty")
            }
        }
        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the activity comes back from the stopped state. confirm() is called only if
        // the dialog is still on screen.
        purchaseDialog?.also {
            if (it.isShowing) {
                it.confirm()
            }
        }
    }

    private fun verifyUserForPromo() {
        withUserInfo {
            showLoading()
            hideKeyboard()
            // Reads the promo code text at click time. The plan id may be null if no plan was
            // passed in.
            promoViewModel.check(findViewById<EditText>(R.id.inputPromo).text.toString(), plan?.id)
        }
    }

    private fun requestPurchase() {
        withUserInfo {
            // A new dialog is created on every click, and it replaces the reference held in
            // purchaseDialog.
            purchaseDialog = if (RemoteConfig.target == 5) {
                StaffPurchaseDialog(appContext())
            } else {
                PurchaseDialog(appContext())
            }
            // Passes the current input text, so the dialog receives the code whether or not it was
            // checked.
            purchaseDialog?.selectPlan(plan, findViewById<EditText>(R.id.inputPromo).text.toString())
            purchaseDialog?.purchaseListener = object : BasePurchaseDialog.OnPurchaseSuccessListener {
                override fun onSuccess() {
                    purchaseDialog?.dismiss()
                    finish()
                }
            }
            purchaseDialog?.show()
        }
    }

    private fun updateSummary() {
        // With no plan, only the discount row's visibility below is updated.
        plan?.also { plan ->
            findViewById<TextView>(R.id.textOrderName).text = plan.name
            findViewById<TextView>(R.id.textOrderPrice).also {
                it.text = PriceFormatter.formatPrice(plan.price)
                // The amount is derived from the already formatted price text rather than from
                // plan.price.
                findViewById<TextView>(R.id.textAmount).text =
                    PriceFormatter.formatAmount(it.text.toString())
            }
            promo?.also {
                // The discount is price times promoValue divided by 100. For example, a price of
                // 200 with a promoValue of 15 gives 30 off and a total of 170, and that total
                // overwrites the amount set above.
                val discountPrice = plan.price * it.promoValue() / 100
                findViewById<TextView>(R.id.textDiscount).text = "-${PriceFormatter.formatPrice(discountPrice)}"
                findViewById<TextView>(R.id.textAmount).text =
                    PriceFormatter.formatPrice(plan.price - discountPrice)
            }
        }
        // Visibility depends only on whether a promo exists, so it is applied even when plan is
        // null.
        findViewById<RelativeLayout>(R.id.layoutDiscount).visibility =
            if (promo == null) View.GONE else View.VISIBLE
    }
}
