/*
 * Lets the user buy a plan in a bottom-sheet dialog, either by confirming a purchase with the
 * account balance or by picking a pay type, which requests a payment instead. The constructor
 * wires four view models scoped to the host activity; each feeds one result handler that hides the
 * loading indicator and then reacts. A callback posted after layout fetches user info first.
 * Callers then call selectPlan, whose promo check may update the shown prices when its result
 * arrives. Subclasses can swap the layout, the price views, both confirm paths and the payment
 * hooks, and dismissing the dialog destroys every view model.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.widget.dialog.BottomSheetDialog
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.R
import com.ralvovio.demo.SpacingItemDecoration
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.utils.PayTypeProvider
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayRequestViewModel
import com.ralvovio.presentation.vm.pay.PromoViewModel
import com.ralvovio.presentation.vm.pay.PurchaseViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel

open class BasePurchaseDialog(cont: Context) : BottomSheetDialog(cont) {

    /**
     * The cast means the dialog can only be built from a ParentActivity context; any other context
     * throws ClassCastException during construction.
     */
    protected val activity: ParentActivity = cont as ParentActivity
    protected var plan: Plan? = null
        private set
    /**
     * Set by the adapter listener just before onPayTypeSelected runs, so the pay request always
     * sees the newest choice.
     */
    protected var payType: PayType? = null
    /**
     * Starts empty, so checkPromoCode sends nothing until selectPlan supplies a non-empty code.
     */
    protected var promoCode: String? = ""
        private set
    /**
     * Refreshed from UserSession on each successful user-info result, not from the result data
     * itself.
     */
    protected var balance = 0.0
        private set
    private var promo: Promo? = null
    /**
     * Recomputed from scratch by updatePriceViews as the plan price minus any promo discount, and
     * sent as the price of a pay request.
     */
    protected var amount = 0.0
    private var payTypeAdapter: PayTypeAdapter? = null
    private lateinit var promoViewModel: PromoViewModel
    protected lateinit var payRequestViewModel: PayRequestViewModel
        private set
    protected lateinit var purchaseViewModel: PurchaseViewModel
        private set
    private lateinit var userInfoViewModel: UserInfoViewModel

    var purchaseListener: OnPurchaseSuccessListener? = null

    init {
        // layoutId is read here, during base-class construction, so an override must return a
        // constant and not read subclass fields, which are not yet initialized at this point.
        setContentView(layoutId)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Picking a pay type both stores it and immediately starts a payment request, so there is
        // no separate confirm step for that path.
        payTypeAdapter = PayTypeAdapter(activity)
        payTypeAdapter?.setOnPayTypeSelectedListener(object : PayTypeAdapter.OnPayTypeSelectedListener {
            override fun onSelected(type: PayType) {
                this@BasePurchaseDialog.payType = type
                onPayTypeSelected()
            }
        })
        findViewById<RecyclerView>(R.id.recycler).setLayoutManager(LinearLayoutManagerWrapper(activity))
        findViewById<RecyclerView>(R.id.recycler).setAdapter(payTypeAdapter)
        findViewById<RecyclerView>(R.id.recycler).addItemDecoration(SpacingItemDecoration(activity.resources.getDimensionPixelSize(R.dimen.sizeMarginSmall2)))
        payTypeAdapter?.setData(PayTypeProvider.instance.getPayTypes(), false)

        findViewById<ImageView>(R.id.btnClose).setOnClickListener { this.onCloseClick(it) }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { this.onConfirmClick(it) }

        // ViewModelProviders.of(activity) returns activity-scoped instances, so other dialogs on
        // the same activity get the same view models; the observers follow the activity lifecycle,
        // not the dialog's.
        promoViewModel = ViewModelProviders.of(activity).get(PromoViewModel::class.java)
        promoViewModel.observerData(activity) { this.onPromoResult(it) }

        payRequestViewModel = ViewModelProviders.of(activity).get(PayRequestViewModel::class.java)
        payRequestViewModel.observerData(activity) { this.onPayRequestResult(it) }

        purchaseViewModel = ViewModelProviders.of(activity).get(PurchaseViewModel::class.java)
        purchaseViewModel.observerData(activity) { this.onPurchaseResult(it) }

        userInfoViewModel = ViewModelProviders.of(activity).get(UserInfoViewModel::class.java)
        userInfoViewModel.observerData(activity) { this.onUserInfoResult(it) }

        // Dismissal is where all four view models get destroyed, so any later use of them would
        // act on destroyed instances.
        setOnDismissListener { this.onDismissed(it) }

        // Posting defers the first user-info fetch until the view has been laid out, after the
        // constructor has returned.
        findViewById<Button>(R.id.btnConfirm).post { this.onLayoutPosted() }
    }

    protected open val layoutId: Int
        get() = R.layout.dialog_order_purchase

    /**
     * A subclass that adds view models should override this and still call super so the four
     * shared ones are also destroyed.
     */
    protected open fun destroyViewModels() {
        promoViewModel.destroy()
        payRequestViewModel.destroy()
        purchaseViewModel.destroy()
        userInfoViewModel.destroy()
    }

    interface OnPurchaseSuccessListener {
        open fun onSuccess()
    }

    protected open fun onPurchaseSucceeded() {
        // Posts on the bus under the "plans_update" tag so subscribers can refresh plans, then
        // shows a toast and notifies the listener.
        RxBus.get().post("plans_update", "aa")
        activity.showToast(R.string.shop_plan_purchase_success)
        purchaseListener?.onSuccess()
    }

    protected fun fetchUserInfo() {
        userInfoViewModel.info(false)
    }

    /**
     * Sets plan and code before the promo check, because the check reads both; prices are drawn at
     * once without a promo, then redrawn if the check succeeds.
     */
    fun selectPlan(plan: Plan?, code: String?) {
        this.plan = plan
        this.promoCode = code
        checkPromoCode()
        updatePriceViews()
    }

    protected open fun updatePriceViews() {
        findViewById<TextView>(R.id.textName).setText(plan?.name)
        findViewById<TextView>(R.id.textPrice).setText(PriceFormatter.format(plan?.price ?: 0.0))
        // Reset to the full price on every call, so redrawing after a promo result subtracts the
        // discount only once.
        amount = plan?.price ?: 0.0

        if (promo == null) {
            findViewById<TextView>(R.id.text3).setVisibility(View.GONE)
            findViewById<TextView>(R.id.textPromo).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.text3).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.textPromo).setVisibility(View.VISIBLE)
            // Example: price 50.0 and promoValue 20 give a discount of 10.0, shown as "-" plus the
            // formatted 10.0, and an amount of 40.0.
            promo?.let {
                // The promo value is a percentage of the plan price
                val value = (it.promoValue() * (plan?.price ?: 0.0)) / 100
                findViewById<TextView>(R.id.textPromo).setText("-" + PriceFormatter.format(value))
                amount -= value
            }
        }
        findViewById<TextView>(R.id.textAmount).setText(PriceFormatter.format(amount))
    }

    private fun checkPromoCode() {
        // The elvis binds tighter than the comparison, so a null code counts as length 0 and is
        // skipped like an empty one.
        if (promoCode?.length ?: 0 > 0) {
            promoViewModel.check(promoCode, plan?.id)
        }
    }

    /**
     * Public entry point that takes the same path as the confirm button.
     */
    open fun confirm() {
        onConfirm()
    }

    // Buys the plan with the balance.
    protected open fun onConfirm() {
        // The loading indicator is hidden again in onPurchaseResult.
        activity.showLoading()
        val editor = PurchaseEditor()
        editor.planId = plan?.id
        editor.promo = promoCode
        // Auto-renew is read from the switch at call time, so toggling it after the request is
        // sent has no effect on that request.
        editor.autoReset = findViewById<SwitchCompat>(R.id.swithchAutoSubscribe).isChecked
        purchaseViewModel.purchase(editor)
    }

    // Asks for a payment with the chosen pay type.
    protected open fun onPayTypeSelected() {
        activity.showLoading()
        val editor = PayRequestEditor()
        editor.planId = plan?.id
        editor.promo = promoCode
        editor.autoReset = findViewById<SwitchCompat>(R.id.swithchAutoSubscribe).isChecked
        // Falls back to an empty string when no pay type has been chosen.
        editor.payment = payType?.value ?: ""
        // Sends the already discounted amount as Double.toString, for example 40.0 becomes "40.0".
        editor.price = amount.toString()
        editor.payType = payType
        payRequestViewModel.get(editor)
    }

    /**
     * Empty hooks for subclasses; onPaymentFinished runs after each successful user-info refresh.
     */
    protected open fun onPaymentCreated(payment: Payment?) {
    }

    protected open fun onPaymentFinished() {
    }

    private fun onCloseClick(view: View) {
        this.dismiss()
    }

    private fun onConfirmClick(view: View) {
        onConfirm()
    }

    private fun onPromoResult(resource: Resource<*>) {
        this.activity.hideLoading()
        when (resource) {
            is Resource.Success<*> -> {
                // A success with null data clears any earlier promo; results that are not a
                // success leave the promo and prices untouched.
                this.promo = resource.data as Promo?
                updatePriceViews()
            }
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun onPayRequestResult(resource: Resource<*>) {
        this.activity.hideLoading()
        // Failures show the throwable's message, or "Error" when it has none.
        when (resource) {
            is Resource.Success<*> -> onPaymentCreated(resource.data as Payment?)
            is Resource.Failure<*> -> this.activity.showToast(resource.throwable.message ?: "Error")
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun onPurchaseResult(resource: Resource<*>) {
        this.activity.hideLoading()
        when (resource) {
            is Resource.Success<*> -> {
                onPurchaseSucceeded()
            }
            is Resource.Failure<*> -> activity.showToast(R.string.pay_status_error)
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun onUserInfoResult(resource: Resource<*>) {
        this.activity.hideLoading()
        when (resource) {
            is Resource.Success<*> -> {
                // A null money value falls back to 0.0 before the prices are redrawn.
                balance = UserSession.session().money?.toDouble() ?: 0.0
                updatePriceViews()
                // Also runs after the first fetch from onLayoutPosted, not only after a payment.
                onPaymentFinished()
            }
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun onLayoutPosted() {
        fetchUserInfo()
    }

    private fun onDismissed(dialog: DialogInterface) {
        destroyViewModels()
    }
}
