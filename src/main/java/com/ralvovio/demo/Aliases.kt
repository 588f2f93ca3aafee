package com.ralvovio.demo

typealias Observable<T> = rx.Observable<T>
typealias Subscriber<T> = rx.Subscriber<T>

typealias IdRes = R.id
typealias LayoutRes = R.layout
typealias StringRes = R.string
typealias PayStringRes = R.string
typealias DimenRes = R.dimen
typealias DrawableRes = R.drawable
typealias ColorRes = R.color
