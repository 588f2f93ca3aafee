/*
 * Shows a payment QR code with its amount, and lets the user open the code in an external app,
 * close the dialog, or ask the server whether the order has been paid. show must be called before
 * anything else works: it draws the code, wires the buttons and creates the query view model. The
 * query result turns into a toast, a listener callback and a dismissal.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView


import com.ralvovio.common.widget.dialog.BottomSheetDialog
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.R
import com.ralvovio.demo.utils.QrCodeUtils
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayQueryViewModel

class CheckoutDialog(cont: Context) : BottomSheetDialog(cont) {

    /**
     * Construction throws ClassCastException unless the context is a ParentActivity.
     */
    private val activity: ParentActivity = cont as ParentActivity
    private var payQueryViewModel: PayQueryViewModel? = null

    var resultListener: OnCheckoutResultListener? = null

    interface OnCheckoutResultListener {
        open fun onResult(success: Boolean)
    }

    init {
        setContentView(LayoutInflater.from(activity).inflate(R.layout.dialog_pay_qrcode, null))
        setCanceledOnTouchOutside(false)
    }

    fun show(qrCode: String, type: PayType?, orderId: String, amount: String, currency: String) {
        // Encodes the qrCode content into a square bitmap sized by the size_250 dimension.
        QrCodeUtils.generate(qrCode, activity.resources.getDimensionPixelSize(R.dimen.size_250))
            .also {
                findViewById<ImageView>(R.id.imageCode).setImageBitmap(it)
            }

        // The app button is shown only when type is non-null and its type field equals 1.
        findViewById<Button>(R.id.btnAlipay).setVisibility(if (type != null && type.type == 1) View.VISIBLE else View.GONE)

        // Currency and amount are joined with no separator, for example "$" and "9.99" give
        // "$9.99".
        findViewById<TextView>(R.id.textMoney).setText(currency + amount)

        findViewById<Button>(R.id.btnAlipay).setOnClickListener { this.onAlipayClick(qrCode, it) }
        findViewById<ImageView>(R.id.btnClose).setOnClickListener { this.onCloseClick(it) }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { this.onConfirmClick(orderId, amount, it) }

        // Built directly instead of through ViewModelProviders, so each call to show makes a new
        // instance with its own observer bound to the activity.
        payQueryViewModel = PayQueryViewModel(activity.application)
        payQueryViewModel?.observerData(activity) { this.onQueryResult(it) }
    }

    // Opens the QR code content directly in the Alipay app
    private fun onAlipayClick(qrCode: String, view: View) {
        try {
            // The QR content is URI-encoded so its reserved characters stay inside the single
            // qrcode query value.
            val url: String = "alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(qrCode)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Covers both a missing handler app and any other launch error.
            activity.showToast(R.string.pay_error_open_alipay)
        }
    }

    private fun onConfirmClick(orderId: String, amount: String, view: View) {
        activity.showLoading()
        payQueryViewModel?.get(orderId, amount)
    }

    private fun onQueryResult(resource: Resource<*>) {
        activity.hideLoading()
        when (resource) {
            is Resource.Success<*> -> {
                // Only a Boolean true counts as paid; null or any other value shows the error
                // toast and does not call the listener.
                val ok = resource.data == true
                activity.showToast(if (ok) R.string.pay_status_success else R.string.pay_status_error)
                if (ok) {
                    resultListener?.onResult(true)
                }
            }
            is Resource.Failure<*> -> {
                activity.showToast(resource.throwable.message ?: "")
                resultListener?.onResult(false)
            }
            else -> DebugLog.log("when - else empty")
        }

        // Runs after every result, so the dialog closes even when the query reports a failure.
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
        resultListener?.onResult(false)
    }
}
