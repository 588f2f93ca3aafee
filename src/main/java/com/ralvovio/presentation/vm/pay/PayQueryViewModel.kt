/*
 * Emits one Boolean for whether a payment may go ahead. A code accepted by checkCode passes at
 * once; otherwise the fetched balance must cover the amount plus the stored balance.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import android.text.TextUtils

import com.ralvovio.demo.AppStore
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource
import rx.Observable

class PayQueryViewModel(application: Application)
    : BaseViewModel<Boolean,Resource<Boolean>>(application){

    fun get(pid: String,amount:String? =null){
        val current = AppStore.get().balance?.toFloatOrNull()?:0f
        val gross = amount?.toFloatOrNull()?:0f
        // Example: stored 5, amount 10 means the fetched balance must be at least 15. A missing or
        // unparsable amount yields false with no network call.
        fun checkMoney() =
            if(gross<=0f)Observable.just(false) else
            netDataStore.getBalance().map {it.toFloatOrNull()?:0f>= gross+current }
        if(TextUtils.isEmpty(pid)&&gross>0){
            request(checkMoney())
            return
        }
        request(netDataStore.checkCode(pid).flatMap {
            if(it){
                Observable.just(true)
            }else{
                checkMoney()
            }
        })
    }
}
