/*
 * Lets a screen show and hide its loading state and report a failure message, which may be null.
 */
package com.ralvovio.demo

interface PageView {
    fun showLoading()
    fun hideLoading()
    fun onFailure(msg: String?)
}
