package com.ralvovio.demo.utils.adv

/**
 * Where in the app an ad is placed; each adapter maps it to an ad unit.
 */
enum class AdSource { Connect, ConnectTest, Lines, Splash }
