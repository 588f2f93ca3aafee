/*
 * Describes a payment option and builds the preset ones from remote configuration. The factories
 * read each channel's configured system from RemoteConfig and pass it to create. create fills in
 * name, type, method, system and a value that payValue derives from the system. alipay and wechat
 * then overwrite method based on that system and RemoteConfig.target. Equality uses only type.
 */
package com.ralvovio.presentation.bean

import com.ralvovio.demo.R
import com.ralvovio.demo.ResourceManager
import com.ralvovio.presentation.remote.RemoteConfig

class PayType {
    var id: String? = null
    var value: String = ""
    var name: String? = null
    var method: String? = null
    var type: Int = 0
    var icon: String? = null
    /**
     * Holds one of the PAY_SYSTEM_* codes. A new instance starts as AUTO.
     */
    var system: Int? = PAY_SYSTEM_AUTO

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val payType = other as PayType
        // Only type is compared, so an alipay and a custom option never match, but two alipay
        // options with different systems or methods do. hashCode agrees by returning type.
        return type == payType.type
    }

    override fun hashCode(): Int {
        return type
    }

    companion object {
        const val PAY_TYPE_CUSTOM = 0
        const val PAY_TYPE_ALIPAY = 1
        const val PAY_TYPE_WECHAT = 2
        const val PAY_TYPE_CRYPT = 3
        const val PAY_SYSTEM_PAYTARO = 2
        const val PAY_SYSTEM_SYM = 8
        const val PAY_SYSTEM_VALUE_PAYTARO = "paytaro"
        const val PAY_SYSTEM_DISABLE = 0
        const val PAY_SYSTEM_AUTO = 1
        const val PAY_SYSTEM_LEYUPAY = 3
        const val PAY_SYSTEM_VALUE_LEYUPAY = "leyupay"
        const val PAY_SYSTEM_F2F = 4
        const val PAY_SYSTEM_WOLFPAY = 5
        const val PAY_SYSTEM_VALUE_WOLFPAY = "wolfpay"
        const val PAY_SYSTEM_MUGGLE = 7
        const val PAY_SYSTEM_SMPAY = 6
        const val PAY_SYSTEM_VALUE_MUGGLE = "muggle"

        const val PAY_SYSTEM_EASY_PAY = 10
        private val target: Int?
            get() = RemoteConfig.target

        fun alipay(): PayType {
            val name = ResourceManager.instance.getString(R.string.pay_type_alipay)
            // Reads the same config field as alipay below. A missing payment config falls back to
            // AUTO.
            val system = RemoteConfig.paymentConfig?.alipay ?: PAY_SYSTEM_AUTO
            val payType = create(name, PAY_TYPE_ALIPAY, "ALIPAY_WAP", system)
            val alipay = RemoteConfig.paymentConfig?.alipay ?: PAY_SYSTEM_AUTO
            val currentTarget = target
            // When target is 5, method is always "alipay". Otherwise it depends on the system:
            // MUGGLE gives "ALIPAY", the five listed systems give "alipay", and any other system
            // (e.g. AUTO) keeps "ALIPAY_WAP" from create.
            if (currentTarget == null || currentTarget != 5) {
                if (alipay == PAY_SYSTEM_MUGGLE) {
                    payType.method = "ALIPAY"
                } else if (alipay == PAY_SYSTEM_F2F || alipay == PAY_SYSTEM_SMPAY || alipay == PAY_SYSTEM_SYM || alipay == PAY_SYSTEM_LEYUPAY || alipay == PAY_SYSTEM_EASY_PAY) {
                    payType.method = "alipay"
                }
            } else {
                payType.method = "alipay"
            }
            return payType
        }

        fun wechat(): PayType {
            val name = ResourceManager.instance.getString(R.string.pay_type_wechat)
            val system = RemoteConfig.paymentConfig?.wechat ?: PAY_SYSTEM_AUTO
            val payType = create(name, PAY_TYPE_WECHAT, "WXPAY", system)
            val wechat = RemoteConfig.paymentConfig?.wechat ?: PAY_SYSTEM_AUTO
            val currentTarget = target
            // Same target rule as alipay. Otherwise LEYUPAY (3) or EASY_PAY (10) gives "wechat",
            // F2F, SMPAY or SYM gives "wxpay", MUGGLE gives "WECHAT", and anything else keeps
            // "WXPAY".
            if (currentTarget == null || currentTarget != 5) {
                if (wechat == PAY_SYSTEM_MUGGLE) {
                    payType.method = "WECHAT"
                } else if (wechat == PAY_SYSTEM_F2F || wechat == PAY_SYSTEM_SMPAY) {
                    payType.method = "wxpay"
                } else if (wechat == PAY_SYSTEM_LEYUPAY) {
                    payType.method = "wechat"
                } else if (wechat == PAY_SYSTEM_EASY_PAY) {
                    payType.method = "wechat"
                } else if (wechat == PAY_SYSTEM_SYM) {
                    payType.method = "wxpay"
                }
            } else {
                payType.method = "wxpay"
            }
            return payType
        }

        fun crypt(): PayType {
            // System stays AUTO, but value is fixed to "crypto" instead of coming from payValue.
            return create("USDT-Trc20", PAY_TYPE_CRYPT, "crypto", value = "crypto")
        }

        /**
         * value is computed from the system passed in, so custom("x", PAY_SYSTEM_WOLFPAY) gets
         * "wolfpay".
         */
        fun custom(name: String, system: Int = PAY_SYSTEM_AUTO, value: String = payValue(system)): PayType {
            return create(name, PAY_TYPE_CUSTOM, "Custom", system, value)
        }

        /**
         * The default value is evaluated after system is bound, e.g. system LEYUPAY (3) gives
         * value "leyupay". Callers can still override it.
         */
        fun create(name: String, type: Int, method: String, system: Int = PAY_SYSTEM_AUTO, value: String = payValue(system)): PayType {
            val payType = PayType()
            payType.name = name
            payType.type = type
            payType.method = method
            payType.system = system
            payType.value = value
            return payType
        }

        /**
         * Only PAYTARO, WOLFPAY and LEYUPAY map to a name. Every other system, including AUTO and
         * DISABLE, gives "".
         */
        private fun payValue(system: Int): String {
            return when (system) {
                PAY_SYSTEM_PAYTARO -> PAY_SYSTEM_VALUE_PAYTARO
                PAY_SYSTEM_WOLFPAY -> PAY_SYSTEM_VALUE_WOLFPAY
                PAY_SYSTEM_LEYUPAY -> PAY_SYSTEM_VALUE_LEYUPAY
                else -> ""
            }
        }
    }
}
