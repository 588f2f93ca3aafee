/*
 * Sends a plan purchase built from a PurchaseEditor, then posts the bare Response, or the error,
 * through BaseViewModel's request.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application

import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PurchaseViewModel(application: Application)
    : BaseViewModel<Response, Resource<Response>>(application) {

    fun purchase(editor: PurchaseEditor) {
        request(netDataStore.purchasePlan(editor))
    }
}
