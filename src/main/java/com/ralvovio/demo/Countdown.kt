/*
 * Set onStart and onFinish first, then subscribe; each subscribe starts its own interval, so the
 * actions run once per subscription.
 */
package com.ralvovio.demo

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Counts down from seconds to 0, one tick a second on the main thread.
 */
class Countdown private constructor(private val seconds: Int) {
    private var start: () -> Unit = {}
    private var finish: () -> Unit = {}

    fun onStart(action: () -> Unit) = apply { start = action }

    fun onFinish(action: () -> Unit) = apply { finish = action }

    /**
     * The first tick is immediate: create(3) emits 3, 2, 1, 0 over three seconds, then finish
     * runs. Unsubscribing early skips finish, and so does an error.
     */
    fun subscribe(onNext: (Int) -> Unit, onError: (Throwable) -> Unit = {}): Subscription =
        Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .take(seconds + 1)
            .map { seconds - it.toInt() }
            .doOnSubscribe { start() }
            .doOnCompleted { finish() }
            .subscribe({ onNext(it) }, { onError(it) })

    companion object {
        fun create(seconds: Int) = Countdown(seconds)
    }
}
