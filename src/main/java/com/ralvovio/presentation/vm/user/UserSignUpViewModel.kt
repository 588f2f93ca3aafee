/*
 * Sends the sign-up form to the data store's registerUser, then posts the bare Response or the
 * error through BaseViewModel's request.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application

import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserSignUpViewModel(application: Application)
    : BaseViewModel<Response, Resource<Response>>(application) {

    fun signUp(editor: UserEditor) {
        request(netDataStore.registerUser(editor))
    }
}
