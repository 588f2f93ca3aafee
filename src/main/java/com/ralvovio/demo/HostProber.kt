/*
 * Measures how quickly a host answers by timing plain TCP connects, with no HTTP request sent, on
 * Rx's io scheduler.
 */
package com.ralvovio.demo

import okhttp3.HttpUrl
import rx.Observable
import rx.schedulers.Schedulers
import java.net.InetSocketAddress
import java.net.Socket

object HostProber {
    // Opens count TCP connections to the host's port and emits the mean time in ms; errors when it is unreachable.
    fun ping(host: String, count: Int): Observable<Long> = Observable.fromCallable {
        // HttpUrl.get throws on text that is not an http or https URL, so the Observable errors
        // before any socket opens; port() falls back to the scheme's default.
        val url = HttpUrl.get(host)
        val start = System.currentTimeMillis()
        // Connects run one after another and each closes at once; count must be above zero, e.g. 3
        // connects taking 150 ms in all give 50.
        repeat(count) { Socket().use { it.connect(InetSocketAddress(url.host(), url.port()), 5000) } }
        (System.currentTimeMillis() - start) / count
    }.subscribeOn(Schedulers.io())
}
