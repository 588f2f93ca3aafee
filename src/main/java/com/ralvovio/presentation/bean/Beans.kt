/*
 * Plain data holders that the presentation layer passes between the data store, the view models
 * and the screens. Most fields are nullable or have a default, so a new bean starts with every
 * field unset or at a known value.
 */
package com.ralvovio.presentation.bean

import java.util.Date

/**
 * Animator, Response and Result have no members, so as the data of a Resource they tell only
 * success or failure.
 */
class Animator

class Response

class Result

class SubLink { var v2ray: String? = null; var clash: String? = null }

class Notification { var id: String? = null; var content: String? = null; var time: String? = null; var title: String? = null }

class Order { var plan: Plan? = null; var price: String? = null; var createTime: Date? = null }

/**
 * The amount is fixed at construction; a Promo built with no argument reports 0.0.
 */
class Promo(private val value: Double = 0.0) { fun promoValue() = value }

class Reply { var id: String? = null; var title: String? = null; var content: String? = null; var status: Int? = null; var datetime: Long? = null }

/**
 * pid is stored once as payId. type is kept, but the checkout dialog in PayTypeProvider reads only
 * url, payType and payId.
 */
class Payment(val url: String, pid: String, val payType: PayType?, val type: String) { val payId: String? = pid }

class Version { var url: String? = null; var name: String? = null; var content: String? = null; var code: Int? = null; var isForceUpload = false }

class Ticket {
    var id: String? = null; var title: String? = null; var content: String? = null; var status = State.Open
    /**
     * An unset createDate reads as Date(0), the epoch, and replies starts as an empty list, not
     * null.
     */
    var createDate = Date(0); var replies: List<Reply> = emptyList()
    enum class State { Open, Closed }
}

class Invite {
    var code: String? = null; var inviteNum: String? = null; var backRate: String? = null; var backSum: String? = null
    var host: String? = null; var backNum = 0; var backList: List<Item>? = null
    class Item { var id: String? = null; var total: String? = null; var userId: String? = null; var back: String? = null; var time: String? = null }
}

class Config {
    var hosts: List<String>? = null; var aclUrl: String? = null; var hostSource: String? = null; var email: String? = null
    var tg: String? = null; var crisp: String? = null; var lineLocationRegex: String? = null; var loginlessLink: String? = null
    var animator: String? = null; var target: Int? = null; var codeRegister: Int? = null; var codeLogin: Int? = null
    var captchaRegister: Int? = null; var captchaLogin: Int? = null; var captchaCheckin: Int? = null; var notice: Int? = null
    var checkin: Int? = null; var lineExcludeLoc: Int? = null; var loginless: Int? = null; var malioPlans: Int? = null
    var paymentConfig: PaymentConfig? = null
    /**
     * Both pay systems start at PAY_SYSTEM_AUTO.
     */
    class PaymentConfig { var alipay = PayType.PAY_SYSTEM_AUTO; var wechat = PayType.PAY_SYSTEM_AUTO }
}
