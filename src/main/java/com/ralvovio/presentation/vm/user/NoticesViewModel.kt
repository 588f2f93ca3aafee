/*
 * Loads the panel's notification through the data store and posts it as a list through
 * BaseViewModel's request.
 */
package com.ralvovio.presentation.vm.user

import android.app.Application

import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class NoticesViewModel(application: Application)
    : BaseViewModel<List<Notification>, Resource<List<Notification>>>(application) {

    /**
     * The panel keeps one notification, listed as a one-item list. The item is null when the
     * panel has none.
     */
    fun get() {
        request(netDataStore.getNotification().map { listOf(it) })
    }
}
