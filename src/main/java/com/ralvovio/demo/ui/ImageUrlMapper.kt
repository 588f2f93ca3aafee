/*
 * Maps an image name to an image URL on the panel host.
 */
package com.ralvovio.demo.ui

import com.ralvovio.presentation.remote.RemoteConfig

// A plan content row names its image; the image lives on the panel host.
object ImageUrlMapper {
    /**
     * E.g. the name icon becomes images/icon.png, which RemoteConfig builds into the full URL or
     * null.
     */
    fun resolve(name: String): String? = RemoteConfig.buildUrl("images/$name.png")
}
