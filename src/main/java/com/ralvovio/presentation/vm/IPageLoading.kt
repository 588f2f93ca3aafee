/*
 * Callbacks that a page gets at the start, success and failure of a load.
 */
package com.ralvovio.presentation.vm

interface IPageLoading {
    fun onLoading()

    fun onLoadingSuccess()

    fun onLoadingError()
}
