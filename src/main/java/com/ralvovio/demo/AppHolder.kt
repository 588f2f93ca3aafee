package com.ralvovio.demo

import android.content.Context

// Holds the application context for code that has none (set by AppInitializer).
class AppHolder private constructor() {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext() = context

    companion object {
        private val holder = AppHolder()
        fun getInstance() = holder
    }
}
