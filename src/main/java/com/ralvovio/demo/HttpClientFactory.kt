/*
 * Gives a fresh OkHttp builder with the app's connect and read timeouts, which callers can extend
 * before build().
 */
package com.ralvovio.demo

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientFactory {
    fun newBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
}
