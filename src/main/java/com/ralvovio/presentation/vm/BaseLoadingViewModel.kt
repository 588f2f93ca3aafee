/*
 * Extends the base view model for list results and reports each load start, success and failure to
 * an optional page-loading callback after the base handling has run.
 */
package com.ralvovio.presentation.vm

import android.app.Application

import rx.Observable

class BaseLoadingViewModel<T, L : List<T>, R : Resource<L>>(application: Application) :
    BaseViewModel<L, R>(application) {

    private var pageLoading : IPageLoading? = null

    override fun postSuccess(data: L) {
        super.postSuccess(data)
        // An empty result counts as a loading error
        if(data.isEmpty()){
            pageLoading?.onLoadingError()
        }else{
            pageLoading?.onLoadingSuccess()
        }
    }

    override fun request(req: Observable<L>) {
        // The base call subscribes first, so onLoading is reported after the request has started.
        super.request(req)
        pageLoading?.onLoading()
    }

    override fun postFailure(e: Throwable) {
        super.postFailure(e)
        pageLoading?.onLoadingError()
    }
}
