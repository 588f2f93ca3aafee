package com.ralvovio.presentation.bean

import com.ralvovio.demo.AppInitializer
import com.ralvovio.presentation.remote.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PayTypeTest {
    @Before
    fun init() = AppInitializer.init(RuntimeEnvironment.getApplication())

    // The config as the app applies a fetched one.
    private fun config(t: Int, a: Int, w: Int) = RemoteConfig::class.java.getDeclaredMethod("applyConfig", Config::class.java)
        .apply { isAccessible = true }
        .invoke(RemoteConfig, Config().apply { target = t; paymentConfig = Config.PaymentConfig().apply { alipay = a; wechat = w } })

    private fun methods() = PayType.alipay().method to PayType.wechat().method

    @Test
    fun methodBySystemAndTarget() {
        assertEquals("ALIPAY_WAP" to "WXPAY", methods()) // no config: auto
        mapOf(7 to ("ALIPAY" to "WECHAT"), 4 to ("alipay" to "wxpay"), 6 to ("alipay" to "wxpay"), 8 to ("alipay" to "wxpay"),
            3 to ("alipay" to "wechat"), 10 to ("alipay" to "wechat"), 2 to ("ALIPAY_WAP" to "WXPAY")).forEach { (s, m) ->
            config(1, s, s)
            assertEquals("system $s", m, methods())
        }
        config(5, 7, 7)
        assertEquals("alipay" to "wxpay", methods())
    }

    @Test
    fun valueFromSystemAndEqualityByType() {
        mapOf(2 to "paytaro", 5 to "wolfpay", 3 to "leyupay", 7 to "", 1 to "").forEach { (s, v) ->
            config(1, s, s)
            assertEquals(listOf(s, v, s, v), PayType.alipay().let { listOf(it.system, it.value) } + PayType.wechat().let { listOf(it.system, it.value) })
        }
        PayType.crypt().let { assertEquals(listOf(3, "crypto", "crypto", 1), listOf(it.type, it.method, it.value, it.system)) }
        val a = PayType.alipay()
        config(5, 2, 2)
        assertEquals(a, PayType.alipay())
        assertEquals(a.hashCode(), PayType.alipay().hashCode())
        assertNotEquals(a, PayType.wechat())
        assertNotEquals(PayType.wechat(), PayType.crypt())
    }
}
