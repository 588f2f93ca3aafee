/*
 * Asks the panel to send a registration code to the given e-mail, then posts the bare Response or
 * the error.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application

import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserCodeViewModel(application: Application)
    : BaseViewModel<Response, Resource<Response>>(application) {

    fun code(email: String) {
        request(netDataStore.sendRegisterCode(email))
    }
}
