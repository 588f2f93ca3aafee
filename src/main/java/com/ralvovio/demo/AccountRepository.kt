/*
 * Implements the account API as a singleton that sends each request through api() from its base
 * repository. It maps each response onto presentation beans and, along the way, writes results
 * into AppStore, CredentialStore and NotificationStore. The saving steps sit inside doOnNext and
 * map, so nothing is stored until a caller subscribes, and they then run in chain order for each
 * emitted item. Login picks the captcha path or the password path from the editor and from
 * RemoteConfig. Registration on RxBus lets a host_changed event reset the API.
 */
package com.ralvovio.demo

import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.presentation.bean.Invite
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.bean.Order
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.bean.SubLink
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.entity.GeetestEntity
import com.ralvovio.presentation.entity.InviteEntity
import com.ralvovio.presentation.entity.PaymentEntity
import com.ralvovio.presentation.entity.ReplyListEntity
import com.ralvovio.presentation.entity.UserEntity
import com.ralvovio.presentation.remote.RemoteConfig
import java.text.SimpleDateFormat
import java.util.Date
import rx.Observable

/**
 * 账户信息管理
 */
object AccountRepository : BaseRepository<ApiService>(), AccountApi {

    /**
     * Runs once, when the object is first used, so that onHostChanged can receive bus events from
     * then on.
     */
    init {
        RxBus.get().register(this)
    }


    /**
     * Returns its argument unchanged, so it can sit inside a map step and still pass the value
     * downstream.
     */
    private fun cacheBalance(balance: String): String {
        AppStore.get().saveBalance(balance)
        return balance
    }

    /**
     * 登录接口
     */
    override fun login(editor: UserEditor): Observable<Response> {
        // Auto login with captchaLogin above 1 (for example 2) goes straight to password login.
        // Otherwise it tries captcha login and falls back to password login on any error. Manual
        // login uses only the captcha path, so its errors reach the caller.
        return if (editor.isAuto) {//自动登录
            if (RemoteConfig.captchaLogin > 1)
                this.loginWithPassword(editor)
            else
                this.loginWithCaptcha(editor).onErrorResumeNext { loginFallback(editor, it) }
        } else {//手动登录
            this.loginWithCaptcha(editor)
        }
    }

    /**
     * The throwable is not inspected, so every kind of failure leads to the same password retry.
     */
    private fun loginFallback(editor: UserEditor, throwable: Throwable): Observable<Response> {
        return this.loginWithPassword(editor)
    }

    /**
     * 密码形式登录/带验证码登录
     * @param editor 登录信息编辑器
     */
    private fun loginWithCaptcha(editor: UserEditor): Observable<Response> {
        val captcha = editor.captcha

        // A missing or unparsable captcha yields null. The raw captcha string is still sent, and
        // the three geetest fields go out as null.
        val geeCode = try {
            JsonParser.parse(captcha, GeetestEntity::class.java)
        } catch (e: Exception) {
            null
        }
        // For each User, credentials are saved first, then the cookie, and only then is the User
        // replaced by an empty Response.
        return api().loginWithCaptcha(
                editor.email,
                editor.password,
                editor.code,
                editor.captcha,
                geeCode?.geetest_challenge,
                geeCode?.geetest_validate,
                geeCode?.geetest_seccode)
                .doOnNext { saveCredentials(editor, it) }
                .map { persistCookie(it) }
    }

    /**
     * Stores the cookie without any null or empty check, unlike saveCookieIfPresent.
     */
    private fun persistCookie(user: User): Response {
        AppStore.get().saveCookie(user.cookie)
        return Response()
    }

    /**
     * This path saves only the cookie and leaves stored credentials unchanged.
     */
    private fun loginWithPassword(editor: UserEditor): Observable<Response> {
        return api().login(editor.email, editor.password)
                .map { saveCookie(it) }
    }

    /**
     * 保存用户账号密码
     */
    private fun saveCredentials(editor: UserEditor, u: User) {
        // Stores the verification code together with email and password; the registration path
        // stores an empty code instead.
        CredentialStore.get().save(editor.email, editor.password, editor.code)
    }

    private fun saveCookie(user: User): Response {
        AppStore.get().saveCookie(user.cookie)
        return Response()
    }

    /**
     * 用户信息
     */
    override fun info(): Observable<Response> {
        // The avatar is overwritten with gravatar before the save steps, so the stored user
        // carries it. The steps then save the notification, the user and the sub links, and
        // finally emit an empty Response.
        return api().info()
                .map { i ->
                    i.user.avatar = i.gravatar
                    i
                }
                .doOnNext { meInfo -> saveNotification(meInfo) }
                .doOnNext { meInfo -> saveUser(meInfo) }
                .doOnNext { meInfo -> saveSubLinks(meInfo) }
                .map { Response() }
    }

    /**
     * Called on the main thread for events tagged host_changed, and only calls resetApi.
     */
    @Subscribe(tags = [Tag("host_changed")],
            thread = EventThread.MAIN_THREAD)
    fun onHostChanged(host: String) {
        resetApi()
    }

    /**
     * 邀请信息
     */
    override fun getInvite(): Observable<Invite> {
        return api().invite()
                .map { this.toInvite(it) }

    }

    override fun getShareUrl(): Observable<String> {
        return api().shareUrl().map { i -> i.shareUrl }
    }

    /**
     * A null editor sends null for every field and "0" for each flag. Price, promo and the
     * autoReset flag are each sent twice, followed by the fixed values "web" and true.
     */
    override fun createPayment(editor: PayRequestEditor?): Observable<Payment> {
        return api().createPayment(
                editor?.price,
                editor?.price,
                editor?.payType?.method,
                editor?.planId,
                if (editor?.autoReset == true) "1" else "0",
                if (editor?.autoReset == true) "1" else "0",
                if (editor?.disableOther == true) "1" else "0",
                editor?.promo,
                editor?.promo,
                editor?.payment,
                "web", true)
                .map { this.toPayment(editor, it) }
    }

    private fun toInvite(i: InviteEntity): Invite {
        val invite = Invite()
        invite.code = ArrayUtils.firstNonNull(i.code?.code)
        invite.inviteNum = i.invite_num
        invite.backRate = i.code_payback
        invite.backSum = i.paybacks_sum
        // A missing paybacks block gives 0, which leaves an empty list.
        invite.backNum = i.paybacks?.total ?: 0
        invite.host = i.host
        val backList = ArrayList<Invite.Item>(invite.backNum)
        // One Item is added per counted payback, even when the data list is null, so the list
        // length always equals backNum and unmatched items stay blank.
        for (n in 0 until invite.backNum) {
            val item = Invite.Item()
            val src = i.paybacks
            if (src != null && src.data != null) {
                val payback = src.data?.get(n)
                payback?.let {
                    item.id = it.id
                    item.total = it.total
                    item.userId = it.user_id
                    item.back = it.ref_get
                    // Turns seconds into milliseconds and formats in the default time zone, so 60
                    // becomes 60000 ms. A null datetime gives the epoch.
                    item.time = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date((it.datetime
                            ?: 0L) * 1000))
                }
            }
            backList.add(item)
        }
        invite.backList = backList
        return invite
    }

    // 依次取第一个可用的支付地址，都没有时为空串
    private fun toPayment(editor: PayRequestEditor?, entity: PaymentEntity): Payment {
        val url = StringUtils.firstNonEmpty(entity.result?.url, entity.url, entity.qrcode, "")
        val pid = entity.pid ?: ""
        // The pay type comes from the request editor, not the response, and is null when the
        // editor is null.
        val payType = editor?.payType
        val type = entity.type ?: ""
        return Payment(url, pid, payType, type)
    }

    /**
     * 工单-工单详情
     */
    override fun getTicket(id: String?): Observable<Ticket> {
        return api().replies(id).map { toTicket(it) }
    }

    private fun toTicket(entity: ReplyListEntity): Ticket {
        val ticket = Ticket()
        // Only the first entry of the reply list fills the ticket's own fields.
        val first = entity.data?.data?.let { ArrayUtils.firstOrNull(it) }
        ticket.id = first?.id
        ticket.title = first?.title
        ticket.content = first?.content
        // Status 0 means Closed. Any other status, or no entry at all, means Open.
        ticket.status = if (first != null && first.status == 0) Ticket.State.Closed else Ticket.State.Open
        // A missing datetime gives the epoch; otherwise seconds times 1000.
        ticket.createDate = Date((first?.datetime ?: 0L) * 1000)
        ticket.replies = entity.replies()
        return ticket
    }

    /**
     * 工单-回复记录
     */
    override fun getReplies(id: String?): Observable<List<Reply>> {
        return api().replies(id).map { it.replies() }
    }

    /**
     * 工单-创建工单
     */
    override fun createTicket(editor: TicketEditor): Observable<Response> {
        return api().createTicket(editor.title, editor.content)
    }

    /**
     * 工单-列表工单
     */
    override fun getTickets(): Observable<List<Ticket>> {
        return api()
                .tickets()
                .map { it.tickets() }
    }

    /**
     * 工单-关闭工单
     */
    override fun closeTicket(id: String?): Observable<Response> {
        // Closing is sent as a reply with fixed content "Closed!" and a final argument of 0, where
        // a normal reply sends 1.
        return api().replyTicket(id, "", "Closed!", 0)
    }

    /**
     * 工单-回复工单
     */
    override fun replyToTicket(editor: TicketEditor): Observable<Response> {
        return api().replyTicket(editor.id, "", editor.content, 1)
    }

    /**
     * 活动套餐
     */
    override fun getPlans(): Observable<List<Plan>> {
        // Loginless mode reads a different plan list endpoint.
        if (RemoteConfig.isLoginless) {
            return api().plansPaid()
                    .map { p -> p.list }
        }
        return api().plans()
                .map { p -> p.list }
    }

    /**
     * 购买服务
     */
    override fun purchasePlan(editor: PurchaseEditor): Observable<Response> {
        // The booleans are sent as the strings "1" or "0".
        return api().purchase(
                editor.promo,
                editor.planId,
                if (editor.autoReset) "1" else "0",
                if (editor.disableOther) "1" else "0")
    }

    /**
     * 获取余额
     */
    override fun getBalance(): Observable<String> {
        // Reads "money" from the response, caches it and emits that same string.
        return api().balance().map { it.getString("money") }.map { cacheBalance(it) }
    }

    /**
     * 消息读取-提醒信息
     */
    override fun getNotifications(): Observable<List<Notification>> {
        // Completes at once without emitting any item.
        return Observable.empty()
    }

    override fun getNotification(): Observable<Notification> {
        return api()
                .notification()
                .map {
                    // When the response has no data, the map emits null instead of a Notification.
                    val notice = it.data
                    val n = Notification()
                    if (notice != null) {
                        n.id = notice.id
                        n.time = notice.date
                        n.content = notice.content
                        n
                    } else null
                }
    }

    private fun saveNotification(meInfo: UserEntity) {
        val noticeJson = meInfo.info.notification
        // Nothing is saved when the user info carries no notification, so the previous one stays
        // in the store.
        if (noticeJson != null) {
            val notification = Notification()
            notification.id = noticeJson.getString("id")
            notification.content = noticeJson.getString("content")
            notification.time = noticeJson.getString("date")
            NotificationStore.get().save(notification)
        }
    }

    private fun saveUser(entity: UserEntity) {
        AppStore.get().saveUser(entity.user)
    }

    private fun saveSubLinks(userEntity: UserEntity) {
        val target = RemoteConfig.target
        // Builds links locally when the target is not among the values from
        // ArrayUtils.firstNonNull(3, 6), or when the server sent no subLink. Otherwise it stores
        // the server's links as they are.
        if (!ArrayUtils.contains(ArrayUtils.firstNonNull(3, 6), target)
                || userEntity.subLink == null) {
            val link = SubLink()
            // Joins URL and token, so "S/" plus "t" gives the v2ray link
            // "S/t?list=shadowrocket&extend=1" and the clash link "S/t?clash=1".
            val subLink: String = userEntity.info.subUrl + userEntity.info.ssrSubToken
            link.v2ray = "$subLink?list=shadowrocket&extend=1"
            link.clash = "$subLink?clash=1"
            AppStore.get().saveSubLinks(link)
        } else {
            AppStore.get().saveSubLinks(userEntity.subLink)
        }
    }

    override fun getPromo(code: String?, id: String?): Observable<Promo> {
        // The third argument is always the fixed string "1".
        return api().promo(code, id, "1")
    }

    override fun sendRegisterCode(email: String?): Observable<Response> {
        // Sends the register page address built by RemoteConfig along with the email.
        return api().sendRegisterCode(email, RemoteConfig.buildUrl("auth/register"))
    }

    override fun changePassword(editor: UserEditor): Observable<Response> {
        // The new password fills both of the last two arguments.
        return api().changePassword(editor.oldPassword, editor.password, editor.password)
    }

    override fun resetPassword(editor: UserEditor?): Observable<Response> {
        // Only asks for a reset code for the email; a null editor sends a null email.
        return api().sendResetCode(editor?.email)
    }

    override fun registerUser(editor: UserEditor): Observable<Response> {
        var captchaInfo: GeetestEntity? = null
        // Parsing works as in loginWithCaptcha: a failure leaves the geetest fields null while the
        // raw captcha is still sent.
        try {
            captchaInfo = JsonParser
                    .parse(editor.captcha, GeetestEntity::class.java)
        } catch (ignored: Exception) {
        }

        return api().register(
                editor.email,
                editor.name,
                editor.password,
                editor.password,
                editor.imtype,
                editor.wechat,
                editor.code,
                editor.emailCode,
                editor.captcha,
                captchaInfo?.geetest_challenge,
                captchaInfo?.geetest_validate,
                captchaInfo?.geetest_seccode)
                .doOnNext { this.saveCredentialsWithoutCode(editor, it) }
                .map { this.saveCookieIfPresent(it) }
    }

    /**
     * Skips saving when the cookie is null or empty, so an earlier stored cookie survives. The
     * method still emits a Response.
     */
    private fun saveCookieIfPresent(user: User): Response {
        if (user.cookie != null && user.cookie.isNotEmpty())
            AppStore.get().saveCookie(user.cookie)
        return Response()
    }

    private fun saveCredentialsWithoutCode(editor: UserEditor, u: User) {
        // Registration has no login code to keep, so an empty string is stored in its place.
        CredentialStore.get().save(editor.email, editor.password, "")
    }

    override fun verifyCaptcha(c: String?): Observable<Result> {
        // The same captcha string is sent raw and as its parsed geetest fields, and those fields
        // are null when parsing fails.
        val captchaInfo = try {
            JsonParser
                    .parse(c, GeetestEntity::class.java)
        } catch (ignored: Exception) {
            null
        }
        return api().verifyCaptcha(
                c,
                captchaInfo?.geetest_challenge,
                captchaInfo?.geetest_validate,
                captchaInfo?.geetest_seccode
        )
    }

    /**
     * Unlike createPayment, this requires a non-null editor, also sends the traffic flag, and
     * returns the server Response without mapping.
     */
    override fun requestPayment(editor: PayRequestEditor): Observable<Response> {
        return api().pay(
                editor.price,
                editor.price,
                editor.payType?.method,
                editor.planId,
                if (editor.autoReset) "1" else "0",
                if (editor.autoReset) "1" else "0",
                if (editor.disableOther) "1" else "0",
                editor.promo,
                editor.promo,
                editor.payment,
                if (editor.traffic) "1" else "0",
                "web", true
        )
    }

    override fun orders(): Observable<List<Order>> {
        return api().orders()
                .map {
                    // Emits the nested order list, or null when either data level is missing.
                    it.data?.data
                }
    }

    override fun checkCode(copy: String?): Observable<Boolean> {
        return api().checkCode(copy).map {
            val result = it.getString("result")
            // For example, "1" gives true, while "0", an empty string or a missing key gives
            // false.
            !result.isNullOrEmpty() && result != "0"
        }
    }

}
