/*
 * Builds one OkHttp interceptor. The property is read on every request, so setting or clearing it
 * takes effect without rebuilding the client.
 */
package com.ralvovio.presentation.remote

import okhttp3.HttpUrl
import okhttp3.Interceptor

// With the JVM property panel.host (a base URL such as http://127.0.0.1:PORT/) set, every request goes to its
// scheme, host and port, keeping path and query; unset, requests pass unchanged.
object HostInterceptor {
    fun create() = Interceptor { chain ->
        val target = System.getProperty("panel.host")?.let { HttpUrl.get(it) }
        val request = chain.request()
        if (target == null) chain.proceed(request)
        else chain.proceed(request.newBuilder().url(request.url().newBuilder()
            .scheme(target.scheme()).host(target.host()).port(target.port()).build()).build())
    }
}
