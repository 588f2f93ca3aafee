/*
 * Mutable forms that screens fill and pass to the data store's calls, such as registerUser,
 * purchasePlan and createPayment.
 */
package com.ralvovio.presentation.bean

class UserEditor {
    var name: String? = null; var email: String? = null; var password: String? = null; var imtype: String? = null
    var wechat: String? = null; var emailCode: String? = null; var code: String? = null; var captcha: String? = null
    /**
     * isAuto chooses the login flow. In AccountTest, true allows a password login, while false
     * sends only a captcha login.
     */
    var oldPassword: String? = null; var isAuto = false
}

class PurchaseEditor { var planId: String? = null; var promo: String? = null; var autoReset = false; var disableOther = false }

class PayRequestEditor {
    var planId: String? = null; var promo: String? = null; var price: String? = null; var payment = ""
    var autoReset = false; var disableOther = false; var traffic = false; var payType: PayType? = null
}

class TicketEditor { var id: String? = null; var title: String? = null; var content: String? = null }
