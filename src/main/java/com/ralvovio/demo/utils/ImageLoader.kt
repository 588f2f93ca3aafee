/*
 * Loads a remote image into an ImageView with RxJava. The stream is opened and decoded on the IO
 * scheduler, and the result is applied on the main thread only if the view still expects that url.
 */
package com.ralvovio.demo.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.URL

object ImageLoader {
    /**
     * Shows placeholder, downloads url in the background and shows the image, or error when it
     * fails. The view's tag keeps a late answer for an older url off a reused view.
     */
    fun load(context: Context?, view: ImageView, url: String?, placeholder: Int = 0, error: Int = placeholder) {
        view.setImageResource(placeholder)
        // The tag is set before the blank check, so a blank url also voids any earlier load still
        // running for this view: that load's answer no longer matches the tag.
        view.tag = url
        if (url.isNullOrBlank()) return
        Observable.fromCallable { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                if (view.tag == url) if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageResource(error)
            }, {
                if (view.tag == url) view.setImageResource(error)
            })
    }
}
