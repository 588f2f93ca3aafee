/*
 * A sealed result type with two cases, which observers match on.
 */
package com.ralvovio.presentation.vm

/**
 * The result a view model posts: the data, or the error of the request.
 */
sealed class Resource<T> {
    class Success<T>(val data: T) : Resource<T>()

    class Failure<T> private constructor(val throwable: Throwable) : Resource<T>() {
        companion object {
            // BaseViewModel casts the result to its own Resource type.
            operator fun invoke(e: Throwable): Failure<Any?> = Failure(e)
        }
    }
}
