/*
 * Three refusal types; only HttpResponseException keeps a status code, and it needs a non-null
 * message.
 */
package com.ralvovio.presentation.exception

import java.io.IOException

// Refusals from the panel (IOExceptions so they can leave an OkHttp interceptor).
class HttpAuthException(msg: String?) : IOException(msg)

class HttpAuthExpireException(msg: String?) : IOException(msg)

class HttpResponseException(val code: Int, msg: String) : IOException(msg)
