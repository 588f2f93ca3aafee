package com.ralvovio.common.widget.plus

enum class LoadState { Refresh, Get }

enum class LoadType { Refresh, Get }
