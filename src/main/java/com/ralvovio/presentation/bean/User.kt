/*
 * Holds the signed-in user's profile, balance, plan dates and traffic counters.
 */
package com.ralvovio.presentation.bean

import java.util.Date

// The panel's user; the stored copy is what UserSession reads.
class User {
    val cookie: String? = null
    var avatar: String? = null
    var email = ""
    var userName: String? = null
    var isSocialLogin = false
    var socialEmail: String? = null
    var money: String? = null
    var isVip = false
    var vipLevel = 0
    var vipExpireDate: String? = null
    var date: Date? = null // plan expiry
    var trafficData: List<Long> = listOf(0L, 0L, 0L) // total, used, today (bytes)
    var timestamp = 0 // last update, seconds
    /**
     * nickname is read from userName on each access, so it always matches it.
     */
    val nickname get() = userName
}
