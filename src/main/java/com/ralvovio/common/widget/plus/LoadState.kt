/*
 * Two load states, Refresh and Get, with no fields or behaviour.
 */
package com.ralvovio.common.widget.plus

enum class LoadState { Refresh, Get }
