/*
 * A view model typed for Response results, with no request method of its own; any load goes
 * through BaseViewModel.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application

import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PayOrderViewModel(application: Application)
    : BaseViewModel<Response, Resource<Response>>(application)
