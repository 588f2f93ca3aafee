package com.ralvovio.demo

/**
 * Fixed look of this build: the store page shows its toolbar, and the status bar keeps its default
 * style.
 */
object AppConfig {
    val showToolbar = true
    val defaultStatusBarStyle = 0
    val statusBarStyle = defaultStatusBarStyle
}
