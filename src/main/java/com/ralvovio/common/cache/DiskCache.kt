package com.ralvovio.common.cache

import android.content.Context
import com.ralvovio.demo.JsonParser

// Objects cached as Gson JSON in the app's "disk_cache" preferences file.
class DiskCache(private val ctx: Context) {
    fun <T> read(key: String, cls: Class<T>): T? =
        JsonParser.parse(ctx.getSharedPreferences("disk_cache", Context.MODE_PRIVATE).getString(key, null), cls)
}
