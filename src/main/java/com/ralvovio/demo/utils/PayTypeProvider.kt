/*
 * A singleton that lists the usable pay types and opens the checkout dialog for a created payment.
 */
package com.ralvovio.demo.utils

import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.ui.CheckoutDialog
import com.ralvovio.demo.ui.ParentActivity
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.bean.Payment

class PayTypeProvider private constructor() {
    // The pay types the remote payment config leaves enabled.
    fun getPayTypes(): List<PayType> = listOf(PayType.alipay(), PayType.wechat(), PayType.crypt()).filter { it.system != PayType.PAY_SYSTEM_DISABLE }

    // Shows the payment's QR code and the amount as the purchase dialog formats it; a null payment shows nothing.
    fun handlePayment(activity: ParentActivity, payment: Payment?, amount: String, listener: CheckoutDialog.OnCheckoutResultListener? = null) {
        // A null payment returns here, so it opens no dialog and the listener is never attached.
        payment ?: return
        CheckoutDialog(activity).apply {
            resultListener = listener
            // A null payId reaches the dialog as an empty string.
            show(payment.url, payment.payType, payment.payId ?: "", PriceFormatter.formatAmount(amount), "￥")
            show()
        }
    }

    companion object {
        /**
         * This is the one shared instance; the private constructor leaves it the only way to get
         * one.
         */
        val instance = PayTypeProvider()
    }
}
