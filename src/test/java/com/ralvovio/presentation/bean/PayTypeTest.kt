/*
 * Checks that PayType takes its payment method and value from the remote config's target and
 * payment system. Each case edits the panel's config, re-fetches it through RemoteConfig and then
 * builds fresh PayType objects, so the config must be fetched before PayType is built.
 */
package com.ralvovio.presentation.bean

import com.google.gson.JsonObject
import com.ralvovio.demo.PanelTest
import com.ralvovio.presentation.remote.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class PayTypeTest : PanelTest() {
    // The panel's config with both payment systems set to s, fetched by the app.
    private fun config(t: Int, s: Int?) {
        panel.config.addProperty("target", t)
        if (s == null) panel.config.remove("paymentConfig")
        else panel.config.add("paymentConfig", JsonObject().apply { addProperty("alipay", s); addProperty("wechat", s) })
        // Blocking on the first emission lets the new config be stored before the caller builds
        // PayType again.
        RemoteConfig.fetchConfig().toBlocking().first()
    }

    private fun methods() = PayType.alipay().method to PayType.wechat().method

    @Test
    fun methodBySystemAndTarget() {
        config(1, null)
        assertEquals("ALIPAY_WAP" to "WXPAY", methods()) // no payment config: auto
        mapOf(7 to ("ALIPAY" to "WECHAT"), 4 to ("alipay" to "wxpay"), 6 to ("alipay" to "wxpay"), 8 to ("alipay" to "wxpay"),
            3 to ("alipay" to "wechat"), 10 to ("alipay" to "wechat"), 2 to ("ALIPAY_WAP" to "WXPAY")).forEach { (s, m) ->
            config(1, s)
            assertEquals("system $s", m, methods())
        }
        // Target 5 turns system 7's ALIPAY/WECHAT into alipay/wxpay, so the target can outweigh
        // the system.
        config(5, 7)
        assertEquals("alipay" to "wxpay", methods())
    }

    @Test
    fun valueFromSystemAndEqualityByType() {
        mapOf(2 to "paytaro", 5 to "wolfpay", 3 to "leyupay", 7 to "", 1 to "").forEach { (s, v) ->
            config(1, s)
            assertEquals(listOf(s, v, s, v), PayType.alipay().let { listOf(it.system, it.value) } + PayType.wechat().let { listOf(it.system, it.value) })
        }
        PayType.crypt().let { assertEquals(listOf(3, "crypto", "crypto", 1), listOf(it.type, it.method, it.value, it.system)) }
        val a = PayType.alipay()
        config(5, 2)
        // a came from target 1 and system 1 with an empty value, and this one from target 5 and
        // system 2 with paytaro, so neither equality nor the hash code rests on those.
        assertEquals(a, PayType.alipay())
        assertEquals(a.hashCode(), PayType.alipay().hashCode())
        assertNotEquals(a, PayType.wechat())
        assertNotEquals(PayType.wechat(), PayType.crypt())
    }
}
