package com.ralvovio.demo

/**
 * An ad load in progress: holds the ad once it has loaded.
 */
class AdFuture<T> {
    @Volatile
    var ad: T? = null
        internal set
}
