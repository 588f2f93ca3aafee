/*
 * Wraps the splash ad in a one-shot Observable, so a caller can wait for the ad to close before it
 * goes on.
 */
package com.ralvovio.demo.utils

import android.app.Activity
import com.ralvovio.demo.SplashListener
import com.ralvovio.demo.utils.adv.AdManager
import rx.Observable

object Bootstrapper {
    /**
     * Shows the splash ad and emits true once it is closed, or false at once when there is none.
     */
    fun start(activity: Activity): Observable<Boolean> = Observable.create { subscriber ->
        val shown = AdManager.showSplash(activity, listener = SplashListener {
            subscriber.onNext(true)
            subscriber.onCompleted()
        })
        // Without this branch, a false answer would leave the subscriber with no value and no
        // completion.
        if (!shown) {
            subscriber.onNext(false)
            subscriber.onCompleted()
        }
    }
}
