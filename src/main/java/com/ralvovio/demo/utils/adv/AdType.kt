/*
 * A plain enum with no members beyond its five constants.
 */
package com.ralvovio.demo.utils.adv

enum class AdType { Native, Initialized, Splash, Banner, Incentive }
