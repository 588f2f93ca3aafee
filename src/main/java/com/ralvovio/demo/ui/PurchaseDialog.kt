/*
 * Extends the base purchase dialog with two reactions: it redraws the balance once a payment
 * finishes, and it hands a newly created payment to PayTypeProvider for checkout.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.widget.TextView
import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.R
import com.ralvovio.demo.utils.PayTypeProvider
import com.ralvovio.presentation.bean.Payment

/**
 * Purchase dialog that shows the balance. Confirm buys with the balance; a chosen pay type asks
 * for a payment and opens its QR code.
 */
class PurchaseDialog(cont: Context) : BasePurchaseDialog(cont) {
    override fun onPaymentFinished() {
        super.onPaymentFinished()
        // Reads balance after the base handler has run; shown with two decimals.
        findViewById<TextView>(R.id.textBalance).text = PriceFormatter.format(balance)
    }

    override fun onPaymentCreated(payment: Payment?) {
        super.onPaymentCreated(payment)
        // A checkout confirmed as paid completes the purchase.
        PayTypeProvider.instance.handlePayment(activity, payment, amount.toString(), object : CheckoutDialog.OnCheckoutResultListener {
            override fun onResult(success: Boolean) {
                // A failed or cancelled checkout leaves the dialog as it is.
                if (success) onPurchaseSucceeded()
            }
        })
    }
}
