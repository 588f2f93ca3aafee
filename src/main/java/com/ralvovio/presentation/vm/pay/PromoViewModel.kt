/*
 * Checks a promo code for a plan and posts the resulting Promo or error through the base view
 * model.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application

import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PromoViewModel(application: Application) : BaseViewModel<Promo,Resource<Promo>>(application){


    public fun check(code: String?,planId:String?) {
        when {
            // A null or empty code fails locally with a message and never reaches the network.
            code.isNullOrEmpty() ->
                showMessage(R.string.error_input_empty)
            else -> request(netDataStore.getPromo(code,planId))
        }
    }
}
