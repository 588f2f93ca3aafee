/*
 * A purchase dialog that adds a balance button and judges a payment by whether the user session
 * has changed. The init block shows the balance button, hides two text views and observes
 * PayOrderViewModel, whose results hide the loading and report success or an error toast. Pressing
 * the balance button calls onConfirm, and confirm sets useBalance and calls fetchUserInfo.
 * onPaymentFinished records the session timestamp and date while useBalance is false, and after
 * that it reports success only once either value has advanced.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.R
import com.ralvovio.demo.UserSession
import com.ralvovio.demo.utils.PayTypeProvider
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayOrderViewModel
import java.util.Date

class StaffPurchaseDialog(cont: Context) : BasePurchaseDialog(cont) {
    private var payOrderViewModel: PayOrderViewModel
    private var lastDate: Date? = null
    private var lastCheckTime = 0
    private var useBalance = false
    /**
     * The id of the last created payment, or "" when the payment was null.
     */
    private var payId = ""
    override fun onPaymentCreated(payment: Payment?) {
        super.onPaymentCreated(payment)
        payId = payment?.payId ?: ""
        // The amount is passed as its string form, with no listener, so completion is not reported
        // back through this call.
        PayTypeProvider.instance.handlePayment(activity, payment, amount.toString(), listener = null)
    }

    override fun onPaymentFinished() {
        super.onPaymentFinished()
        // The first call records the user's state; later calls succeed once that state has changed
        if (!useBalance) {
            // Baseline for the later comparison: e.g. a recorded timestamp of 100 makes a later
            // 101 count as success.
            lastCheckTime = UserSession.getInstance().timestamp
            lastDate = UserSession.getInstance().date
        } else {
            // Succeeds when the session timestamp has grown or its date is later than the recorded
            // one (any date counts when none was recorded).
            if (UserSession.getInstance().timestamp > lastCheckTime || UserSession.getInstance().date?.after(lastDate ?: Date(0)) == true)
                onPurchaseSucceeded()
        }
    }

    override fun destroyViewModels() {
        super.destroyViewModels()
        payOrderViewModel.destroy()
    }

    init {
        findViewById<Button>(R.id.btnBalance).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text4).visibility = View.GONE
        findViewById<TextView>(R.id.textBalance).visibility = View.GONE
        findViewById<Button>(R.id.btnBalance).setOnClickListener { onBalanceClicked(it) }
        // Scoped to the hosting activity rather than to the dialog, so destroyViewModels calls
        // destroy on it explicitly.
        payOrderViewModel = ViewModelProviders.of(activity).get(PayOrderViewModel::class.java)
        payOrderViewModel.observerData(activity, Observer { handlePayResult(it) })
    }

    private fun handlePayResult(result: Resource<*>) {
        activity.hideLoading()
        when (result) {
            is Resource.Success<*> -> {
                onPurchaseSucceeded()
            }
            is Resource.Failure -> activity.showToast(R.string.pay_status_error)
            else -> DebugLog.log("when - else empty")
        }
    }

    private fun onBalanceClicked(view: View) {
        onConfirm()
    }

    /**
     * From here on, onPaymentFinished compares against the recorded baseline instead of recording
     * a new one.
     */
    override fun confirm() {
        useBalance = true
        fetchUserInfo()
    }

}
