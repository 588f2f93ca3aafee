/*
 * Runs Rx requests for its subclasses. request stores the observable, subscribes on the io
 * scheduler, delivers on the main thread, and collects the subscription so onCleared can drop it.
 * Each emitted item is wrapped as Resource.Success in the LiveData. Errors are sorted by type into
 * a possible re-send, a logout, a sign-in request or a Resource.Failure, and the optional PageView
 * gets loading and failure calls. observerData attaches observers and remembers the owner that
 * destroy later detaches.
 */
package com.ralvovio.presentation.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.hwangjr.rxbus.RxBus
import com.ralvovio.demo.AccountApi
import com.ralvovio.demo.AccountRepository
import com.ralvovio.demo.AppStore
import com.ralvovio.demo.CredentialStore
import com.ralvovio.demo.PageView
import com.ralvovio.demo.ResourceManager
import com.ralvovio.presentation.exception.HttpAuthException
import com.ralvovio.presentation.exception.HttpAuthExpireException
import com.ralvovio.presentation.exception.HttpResponseException
import com.ralvovio.presentation.remote.RemoteConfig
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import java.net.ConnectException
import java.net.SocketTimeoutException

abstract class BaseViewModel<T, R : Resource<T>>(application: Application) :
        AndroidViewModel(application) {

    /**
     * setValue is used on this in the post methods, so they must run on the main thread, which
     * observeOn in request provides.
     */
    protected val data: MutableLiveData<R> = MutableLiveData()

    /**
     * The most recent observable passed to request, kept so that a network error can re-send it.
     */
    private var req: Observable<T>? = null

    /**
     * Set by observerData; until then destroy does nothing.
     */
    private var owner: LifecycleOwner? = null

    var view : PageView? = null

    /** The running requests, unsubscribed when the view model is cleared. */
    private val subscriptions = CompositeSubscription()

    val netDataStore: AccountApi
        get() {
            return AccountRepository
        }

    /**
     * Clears the stored value and detaches the observers registered under the remembered owner.
     */
    fun destroy() {
        if (owner != null) {
            data.postValue(null)
            data.removeObservers(owner!!)
        }
    }

    fun observerData(owner: LifecycleOwner, observer: Observer<R>) {
        data.observe(owner, observer)
        this.owner = owner
    }

    /**
     * The cast to R is unchecked; it matches what observers expect when R is Resource<T> itself.
     */
    protected open fun postSuccess(data: T) {
        this.data.setValue(Resource.Success(data) as R)
    }

    protected open fun postFailure(e: Throwable) {
        this.data.setValue(Resource.Failure(e) as R)
    }

    /**
     * Posts the message as a failure with code -1 by setting the LiveData directly, so overrides
     * of postFailure do not run.
     */
    protected fun showMessage(msg: String) {
        data.setValue(Resource.Failure(HttpResponseException(-1, msg)) as R)
    }

    protected fun showMessage(resId: Int) {
        showMessage(ResourceManager.instance.getString(resId))
    }

    /**
     * Builds a new subscriber for each request; it drives the view's loading indicator and routes
     * results into the post methods.
     */
    private fun newSubscriber(): Subscriber<T> {
        return object : Subscriber<T>() {

            override fun onStart() {
                super.onStart()
                view?.showLoading()
            }

            override fun onCompleted() {
                view?.hideLoading()
            }

            override fun onError(e: Throwable) {
                // Timeouts and refused connections go to RemoteConfig.isQuotaExceeded with a
                // callback that re-sends the stored request. If it returns true, the error counts
                // as handled and nothing further runs; otherwise only view.onFailure is called,
                // with no Failure posted.
                if (e is SocketTimeoutException || e is ConnectException) {
                    // Network errors may be handled by re-sending the last request
                    try {
                        val shouldContinue = RemoteConfig.isQuotaExceeded {
                            req?.let { request(it) }
                        }
                        if (shouldContinue) {
                            return
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                } else if (e is HttpAuthException) {
                    // An auth error logs out without posting a Failure.
                    AppStore.get().logout()
                } else if(e is HttpAuthExpireException){
                    // Only a logged-in user with captchaLogin equal to 1 gets a cleared session
                    // and a sign_in_request bus event; anyone else gets an ordinary failure.
                    if(CredentialStore.get().isLogin&&
                        RemoteConfig.captchaLogin==1) {
                        AppStore.get().clearSession()
                        RxBus.get().post("sign_in_request","")
                    }else{
                        postFailure(e)
                    }
                } else {
                    postFailure(e)
                }
                view?.onFailure(e.message)
            }

            override fun onNext(t: T) {
                postSuccess(t)
            }
        }
    }

    /**
     * Subclasses that override this must call super so that the request is stored and the
     * subscription is tracked.
     */
    protected open fun request(req: Observable<T>) {
        this.req = req
        subscriptions.add(req.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newSubscriber()))
    }

    /**
     * Unsubscribes running requests so that no callback reaches this view model after it is
     * cleared.
     */
    override fun onCleared() = subscriptions.clear()
}
