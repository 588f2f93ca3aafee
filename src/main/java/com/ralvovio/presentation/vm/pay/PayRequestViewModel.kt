/*
 * Asks the data store to create a payment from the editor's fields, then posts the Payment, or the
 * error, through BaseViewModel's request.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application

import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PayRequestViewModel(application: Application)
    : BaseViewModel<Payment, Resource<Payment>>(application) {

    fun get(editor: PayRequestEditor) {
        request(netDataStore.createPayment(editor))
    }
}
