/*
 * Each subclass names its Retrofit interface as the type argument. The first api() call builds
 * that service and caches it until resetApi() clears it, and every request it sends passes through
 * intercept.
 */
package com.ralvovio.demo

import com.ralvovio.presentation.entity.JsonMap
import com.ralvovio.presentation.exception.HttpAuthException
import com.ralvovio.presentation.exception.HttpAuthExpireException
import com.ralvovio.presentation.exception.HttpResponseException
import com.ralvovio.presentation.remote.RemoteConfig
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.ParameterizedType

// Builds the Retrofit service S (the subclass's type argument) for the current panel host.
abstract class BaseRepository<S> {
    private var service: S? = null

    /**
     * S is read from the direct superclass's generic signature, so the subclass must extend
     * BaseRepository with a concrete interface type; a deeper subclass or a type variable there
     * makes this cast throw at construction.
     */
    @Suppress("UNCHECKED_CAST")
    private val serviceClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<S>

    /**
     * RemoteConfig.baseUrl is read only when the service is built, so after the host changes,
     * resetApi() must run before later calls use the new host.
     */
    protected fun api(): S = service ?: Retrofit.Builder()
        .baseUrl(RemoteConfig.baseUrl)
        .client(HttpClientFactory.newBuilder().addInterceptor { intercept(it) }.build())
        .addConverterFactory(GsonConverterFactory.create(JsonParser.gson))
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build().create(serviceClass).also { service = it }

    fun resetApi() {
        service = null
    }

    // Sends the stored session cookie and turns the panel's refusals (ApiService's envelope) into exceptions.
    private fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request().newBuilder()
        // The cookie is read on each request, so a new sign-in applies without rebuilding the
        // service.
        AppStore.get().cookie?.let { request.header("Cookie", it) }
        val response = chain.proceed(request.build())
        if (response.isSuccessful) return response
        val answer: JsonMap? = JsonParser.parse(response.body()?.string(), JsonMap::class.java)
        // When parsing gives null or there is no msg key, the HTTP reason phrase is used; e.g. a
        // 403 with {"msg":"Session expired"} throws HttpAuthExpireException("Session expired").
        val msg = answer?.get("msg") ?: response.message()
        throw when (response.code()) {
            401 -> HttpAuthException(msg)
            403 -> HttpAuthExpireException(msg)
            else -> HttpResponseException(response.code(), msg)
        }
    }
}
