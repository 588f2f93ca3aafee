/*
 * Loads the signed-in user's info through BaseViewModel's request. A caller passes cached true to
 * reuse a result that was already posted.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application

import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class UserInfoViewModel(application: Application)
    : BaseViewModel<Response, Resource<Response>>(application) {

    /**
     * The user info is saved to the session on the way. With cached true and a result already
     * posted, observers keep that result and nothing is sent.
     */
    fun info(cached: Boolean) {
        // For example, info(true) on a fresh view model sends a request, but a second info(true)
        // after that result is posted does not.
        if (!cached || data.value == null) {
            request(netDataStore.info())
        }
    }
}
