/*
 * Contract for ad loaders: report an AdType and load asynchronously into an AdFuture.
 */
package com.ralvovio.demo.utils.adv

import android.content.Context
import com.ralvovio.demo.AdFuture

interface AdLoader<T> {
    fun getType(): AdType

    fun load(context: Context, vararg objects: Any): AdFuture<T>
}
