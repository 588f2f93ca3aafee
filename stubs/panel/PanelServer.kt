// Stand-in panel server for tests and the start command (the real panel server is not here); state lives in memory.
package com.ralvovio.stubs.panel

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class PanelServer(private val seedFile: File = File("stubs/panel/seed.json")) {
    class Account(val id: Int, val email: String, val name: String?, var password: String, val invitedBy: Account?) {
        var money = 0.0; var level = 0; var expire: Date? = null; var transfer = 0L; var used = 0L; var today = 0L; var updated = now()
        val inviteCode = "INV$id"; val subToken = UUID.randomUUID().toString().replace("-", "")
    }
    class Order(@Transient val userId: Int, val plan: JsonObject, val price: String, val createTime: Date)
    class Payment(val pid: String, val user: Account, val amount: Double, val plan: JsonObject?) { var paid = false }
    class Ticket(val id: String, val userId: Int, val title: String?, val content: String?) {
        var status = 1; val datetime = now(); val replies = mutableListOf<Map<String, Any?>>()
    }
    class Payback(val id: String, val total: String, val user_id: String, val ref_get: String, val datetime: Long)
    private class Refusal(val status: Int, msg: String) : Exception(msg)

    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create()
    private lateinit var server: HttpServer
    private lateinit var seed: JsonObject
    lateinit var baseUrl: String
        private set
    val users = mutableListOf<Account>()
    val orders = mutableListOf<Order>()
    val payments = mutableMapOf<String, Payment>()
    val tickets = mutableListOf<Ticket>()
    val paybacks = mutableMapOf<Int, MutableList<Payback>>() // by inviter id
    val emailCodes = mutableMapOf<String, String>() // last sign-up code sent to each address
    val resetCodes = mutableMapOf<String, String>() // last password-reset code sent to each address
    private val sessions = mutableMapOf<String, Account>() // cookie value -> user
    val plans get() = seed.getAsJsonArray("plans").map { it.asJsonObject }
    val config: JsonObject get() = seed.getAsJsonObject("config") // tests may change it, then re-fetch the config
    val version: JsonObject get() = seed.getAsJsonObject("version") // likewise, then re-fetch the version
    val requests = mutableListOf<Pair<String, Map<String, String>>>() // every request's path and parameters
    private val expired = mutableSetOf<String>() // cookies whose sessions answer 403

    fun start(): PanelServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        seed = gson.fromJson(seedFile.readText().replace("{base}", baseUrl), JsonObject::class.java)
        seed.getAsJsonObject("config").add("hosts", gson.toJsonTree(listOf(baseUrl)))
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    // A test's own call: every session so far has expired.
    fun expireSessions() = expired.addAll(sessions.keys)

    fun usePanelHost() {
        System.setProperty("panel.host", baseUrl)
    }

    // Only a test's own call marks a payment paid: it buys the payment's plan, or tops up the balance.
    @Synchronized
    fun markPaid(pid: String) {
        val p = payments.getValue(pid)
        if (p.paid) return
        p.paid = true
        if (p.plan != null) grant(p.user, p.plan, p.amount) else p.user.money += p.amount
    }

    @Synchronized
    private fun handle(x: HttpExchange) {
        var status = 200
        val body = try {
            val params = params(x.requestURI.rawQuery) + params(x.requestBody.readBytes().toString(Charsets.UTF_8))
            requests += x.requestURI.path.trimStart('/') to params
            route(x, x.requestURI.path.trimStart('/'), params)
        } catch (e: Exception) {
            status = (e as? Refusal)?.status ?: 500
            mapOf("msg" to (e.message ?: e.toString()))
        }
        val bytes = gson.toJson(body).toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun params(s: String?) = s.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun route(x: HttpExchange, path: String, p: Map<String, String>): Any? {
        val ok = mapOf("ret" to 1, "msg" to "ok")
        val email = p["email"].orEmpty()
        // RemoteConfig's default host has a path of its own, which HostInterceptor keeps.
        if (path.endsWith("client/api/v1/config")) return seed["config"]
        if (path.endsWith("client/api/v1/version")) return seed["version"]
        when (path) {
            "api/v1/plans" -> return mapOf("list" to plans)
            "api/v1/plans/paid" -> return mapOf("list" to plans.filter { it["price"].asDouble > 0 })
            "api/v1/auth/login" -> return signIn(x, users.find { it.email == email && it.password == p["passwd"] }
                    ?: refuse(400, "Wrong e-mail or password"))
            "api/v1/auth/register" -> {
                if (users.any { it.email == email }) refuse(400, "This e-mail is already registered")
                val password = p["passwd"].orEmpty()
                if (password.isEmpty() || password != p["repasswd"]) refuse(400, "The passwords do not match")
                if (seed.getAsJsonObject("config")["codeRegister"].asInt == 1 && emailCodes[email].let { it == null || it != p["emailcode"] })
                    refuse(400, "Wrong e-mail code")
                val u = Account(users.size + 1, email, p["name"], password, users.find { it.inviteCode == p["code"] })
                users.add(u)
                return signIn(x, u)
            }
            "api/v1/auth/send_code" -> {
                if (users.any { it.email == email }) refuse(400, "This e-mail is already registered")
                emailCodes[email] = (100000..999999).random().toString()
                return ok
            }
            "api/v1/auth/reset" -> {
                users.find { it.email == email } ?: refuse(404, "No account has this e-mail")
                resetCodes[email] = UUID.randomUUID().toString()
                return ok
            }
            "api/v1/auth/captcha" -> return if (!p["captcha"].isNullOrEmpty() || !p["geetest_seccode"].isNullOrEmpty())
                mapOf("result" to "1") else refuse(400, "Captcha failed")
        }
        val cookie = x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("session=") }
        val u = sessions[cookie] ?: refuse(401, "Not signed in")
        if (cookie in expired) refuse(403, "Session expired")
        return when (path) {
            "api/v1/user/info" -> mapOf("user" to userJson(u, null), "gravatar" to "${baseUrl}avatar/" + md5(email(u)), "info" to
                    mapOf("notification" to seed["notification"], "subUrl" to "${baseUrl}link/", "ssrSubToken" to u.subToken),
                    "subLink" to mapOf("v2ray" to "${baseUrl}sub/${u.subToken}/v2ray", "clash" to "${baseUrl}sub/${u.subToken}/clash"))
            "api/v1/user/invite" -> paybacks[u.id].orEmpty().let { list ->
                mapOf("code" to mapOf("code" to u.inviteCode), "invite_num" to users.count { it.invitedBy == u }.toString(),
                        "code_payback" to money(seed["inviteRate"].asDouble), "host" to baseUrl,
                        "paybacks_sum" to money(list.sumOf { it.ref_get.toDouble() }), "paybacks" to mapOf("total" to list.size, "data" to list))
            }
            "api/v1/user/share" -> mapOf("shareUrl" to "${baseUrl}auth/register?code=${u.inviteCode}")
            "api/v1/user/balance" -> mapOf("money" to money(u.money))
            "api/v1/user/notification" -> mapOf("data" to seed["notification"])
            "api/v1/user/orders" -> mapOf("data" to mapOf("data" to orders.filter { it.userId == u.id }))
            "api/v1/user/password" -> {
                if (p["oldpwd"] != u.password) refuse(400, "The old password is wrong")
                if (p["pwd"].isNullOrEmpty() || p["pwd"] != p["repwd"]) refuse(400, "The passwords do not match")
                u.password = p["pwd"]!!
                ok
            }
            "api/v1/plans/purchase" -> {
                val plan = plan(p["plan_id"])
                val price = priceOf(plan, p["promo"])
                if (u.money < price) refuse(400, "Your balance is too low")
                u.money -= price
                grant(u, plan, price)
                ok
            }
            "api/v1/promo/check" -> mapOf("value" to percent(p["code"]))
            "api/v1/payment/create", "api/v1/payment/pay" -> {
                val plan = p["plan_id"]?.takeIf { it.isNotEmpty() }?.let { plan(it) }
                val amount = plan?.let { priceOf(it, p["promo"]) } ?: p["price"]?.toDoubleOrNull() ?: refuse(400, "No amount given")
                val pid = (payments.size + 1).toString()
                payments[pid] = Payment(pid, u, amount, plan)
                mapOf("pid" to pid, "url" to "${baseUrl}pay/$pid", "qrcode" to "${baseUrl}pay/$pid", "type" to p["method"].orEmpty())
            }
            "api/v1/payment/status" -> mapOf("result" to if (payments[p["pid"]]?.takeIf { it.user == u }?.paid == true) "1" else "0")
            "api/v1/tickets" -> mapOf("data" to tickets.filter { it.userId == u.id }.map {
                mapOf("id" to it.id, "title" to it.title, "content" to it.content, "status" to if (it.status == 0) "Closed" else "Open",
                        "createDate" to Date(it.datetime * 1000), "replies" to it.replies)
            })
            "api/v1/tickets/replies" -> ticket(u, p["id"]).let { t ->
                mapOf("data" to mapOf("data" to listOf(reply(t.id, t.title, t.content, t.status, t.datetime)) + t.replies))
            }
            "api/v1/tickets/create" -> ok.also { tickets.add(Ticket((tickets.size + 1).toString(), u.id, p["title"], p["content"])) }
            "api/v1/tickets/reply" -> ok.also {
                val t = ticket(u, p["id"])
                t.status = p["status"]?.toIntOrNull() ?: 1
                t.replies.add(reply("${t.id}-${t.replies.size + 1}", p["title"], p["content"], t.status, now()))
            }
            else -> refuse(404, "Not found")
        }
    }

    private fun signIn(x: HttpExchange, u: Account): Any {
        val cookie = "session=" + UUID.randomUUID()
        sessions[cookie] = u
        x.responseHeaders.add("Set-Cookie", "$cookie; Path=/")
        return userJson(u, cookie)
    }

    private fun userJson(u: Account, cookie: String?) = mapOf("cookie" to cookie, "email" to u.email, "userName" to u.name,
            "money" to money(u.money), "isVip" to (u.expire?.after(Date()) == true), "vipLevel" to u.level, "date" to u.expire,
            "vipExpireDate" to u.expire?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) },
            "trafficData" to listOf(u.transfer, u.used, u.today), "timestamp" to u.updated)

    // A bought plan: an order, the plan's level, traffic and term for the user, and the inviter's share.
    private fun grant(u: Account, plan: JsonObject, price: Double) {
        val c = plan.getAsJsonObject("content")
        orders.add(Order(u.id, plan, money(price), Date()))
        u.level = c["level"].asInt
        u.transfer = c["bandwidth"].asLong shl 30
        u.expire = Date(System.currentTimeMillis() + c["levelExpire"].asLong * 86_400_000)
        u.updated = now()
        val inviter = u.invitedBy ?: return
        val share = price * seed["inviteRate"].asDouble / 100
        inviter.money += share
        paybacks.getOrPut(inviter.id) { mutableListOf() }.add(Payback((orders.size).toString(), money(price), u.id.toString(), money(share), now()))
    }

    private fun email(u: Account) = u.email.trim().lowercase()
    private fun md5(s: String) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))
    private fun plan(id: String?) = plans.find { it["id"].asString == id } ?: refuse(404, "No such plan")
    private fun percent(code: String?) = seed.getAsJsonObject("promos")[code.orEmpty()]?.asDouble ?: refuse(400, "Unknown promo code")
    private fun priceOf(plan: JsonObject, promo: String?) =
            plan["price"].asDouble * if (promo.isNullOrEmpty()) 1.0 else (100 - percent(promo)) / 100
    private fun ticket(u: Account, id: String?) = tickets.find { it.id == id && it.userId == u.id } ?: refuse(404, "No such ticket")
    private fun reply(id: String, title: String?, content: String?, status: Int, time: Long) =
            mapOf("id" to id, "title" to title, "content" to content, "status" to status, "datetime" to time)
    private fun money(d: Double) = String.format(Locale.US, "%.2f", d)
    private fun refuse(status: Int, msg: String): Nothing = throw Refusal(status, msg)

    companion object {
        fun now() = System.currentTimeMillis() / 1000
    }
}
