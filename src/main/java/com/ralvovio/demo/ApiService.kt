/*
 * Retrofit describes the panel's HTTP API here. BaseRepository builds it on RemoteConfig.baseUrl
 * with JsonParser's Gson and the RxJava adapter, so each method returns an Observable of the
 * parsed 2xx body. Form POSTs send their @Field pairs as a URL-encoded body, and GETs put @Query
 * values in the URL. A null argument is left out of the request entirely, while Boolean and Int
 * values are sent as their text.
 */
package com.ralvovio.demo

// Envelope: a 2xx answer's JSON body (never empty) is the result, keyed by the field names of the returned classes;
// a refusal is 401 (not signed in), 403 (session expired) or another status, with the JSON body {"msg": "..."}.
import com.ralvovio.presentation.bean.Order
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.entity.DataEntity
import com.ralvovio.presentation.entity.InviteEntity
import com.ralvovio.presentation.entity.JsonMap
import com.ralvovio.presentation.entity.NoticeEntity
import com.ralvovio.presentation.entity.PaymentEntity
import com.ralvovio.presentation.entity.PlanListEntity
import com.ralvovio.presentation.entity.ReplyListEntity
import com.ralvovio.presentation.entity.ShareEntity
import com.ralvovio.presentation.entity.TicketListEntity
import com.ralvovio.presentation.entity.UserEntity
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface ApiService {
    @FormUrlEncoded @POST("api/v1/auth/login")
    fun loginWithCaptcha(@Field("email") email: String?, @Field("passwd") password: String?, @Field("code") code: String?,
                         @Field("captcha") captcha: String?, @Field("geetest_challenge") challenge: String?,
                         @Field("geetest_validate") validate: String?, @Field("geetest_seccode") seccode: String?): Observable<User>

    /**
     * Same path as loginWithCaptcha: that call, with its other five fields null, sends exactly
     * these two fields.
     */
    @FormUrlEncoded @POST("api/v1/auth/login")
    fun login(@Field("email") email: String?, @Field("passwd") password: String?): Observable<User>

    /**
     * All twelve fields are nullable, so register can be called with only the ones the form filled
     * in; nulls are not sent.
     */
    @FormUrlEncoded @POST("api/v1/auth/register")
    fun register(@Field("email") email: String?, @Field("name") name: String?, @Field("passwd") password: String?,
                 @Field("repasswd") repeat: String?, @Field("imtype") imtype: String?, @Field("wechat") wechat: String?,
                 @Field("code") code: String?, @Field("emailcode") emailCode: String?, @Field("captcha") captcha: String?,
                 @Field("geetest_challenge") challenge: String?, @Field("geetest_validate") validate: String?,
                 @Field("geetest_seccode") seccode: String?): Observable<User>

    /**
     * url is non-null and always sent; a null email is simply omitted.
     */
    @FormUrlEncoded @POST("api/v1/auth/send_code")
    fun sendRegisterCode(@Field("email") email: String?, @Field("url") url: String): Observable<Response>

    @FormUrlEncoded @POST("api/v1/auth/reset")
    fun sendResetCode(@Field("email") email: String?): Observable<Response>

    /**
     * Sends the same captcha and Geetest fields as loginWithCaptcha, without credentials, and
     * answers with a Result.
     */
    @FormUrlEncoded @POST("api/v1/auth/captcha")
    fun verifyCaptcha(@Field("captcha") captcha: String?, @Field("geetest_challenge") challenge: String?,
                      @Field("geetest_validate") validate: String?, @Field("geetest_seccode") seccode: String?): Observable<Result>

    @FormUrlEncoded @POST("api/v1/user/password")
    fun changePassword(@Field("oldpwd") old: String?, @Field("pwd") password: String?, @Field("repwd") repeat: String?): Observable<Response>

    /**
     * These GETs carry no user parameter; BaseRepository's interceptor adds the stored session
     * cookie to them, as it does to every call.
     */
    @GET("api/v1/user/info")
    fun info(): Observable<UserEntity>

    @GET("api/v1/user/invite")
    fun invite(): Observable<InviteEntity>

    @GET("api/v1/user/share")
    fun shareUrl(): Observable<ShareEntity>

    /**
     * JsonMap is read by key, the way BaseRepository reads "msg" from an error body.
     */
    @GET("api/v1/user/balance")
    fun balance(): Observable<JsonMap>

    @GET("api/v1/user/notification")
    fun notification(): Observable<DataEntity<NoticeEntity>>

    /**
     * The order list sits inside two DataEntity layers, so the caller unwraps twice to reach it.
     */
    @GET("api/v1/user/orders")
    fun orders(): Observable<DataEntity<DataEntity<List<Order>>>>

    @GET("api/v1/plans")
    fun plans(): Observable<PlanListEntity>

    /**
     * Same entity as plans(), from a separate path.
     */
    @GET("api/v1/plans/paid")
    fun plansPaid(): Observable<PlanListEntity>

    /**
     * auto_reset and disable_other are non-null and always sent; promo and plan_id drop out when
     * null.
     */
    @FormUrlEncoded @POST("api/v1/plans/purchase")
    fun purchase(@Field("promo") promo: String?, @Field("plan_id") planId: String?, @Field("auto_reset") autoReset: String,
                 @Field("disable_other") disableOther: String): Observable<Response>

    @FormUrlEncoded @POST("api/v1/promo/check")
    fun promo(@Field("code") code: String?, @Field("plan_id") planId: String?, @Field("verify") verify: String): Observable<Promo>

    /**
     * Twelve fields, with qrcode sent as "true" or "false". create answers with a PaymentEntity,
     * while pay below sends the same fields plus traffic and answers with a plain Response.
     */
    @FormUrlEncoded @POST("api/v1/payment/create")
    fun createPayment(@Field("price") price: String?, @Field("amount") amount: String?, @Field("method") method: String?,
                      @Field("plan_id") planId: String?, @Field("auto_reset") autoReset: String, @Field("auto_renew") autoRenew: String,
                      @Field("disable_other") disableOther: String, @Field("promo") promo: String?, @Field("coupon") coupon: String?,
                      @Field("payment") payment: String?, @Field("client") client: String, @Field("qrcode") qrcode: Boolean): Observable<PaymentEntity>

    @FormUrlEncoded @POST("api/v1/payment/pay")
    fun pay(@Field("price") price: String?, @Field("amount") amount: String?, @Field("method") method: String?,
            @Field("plan_id") planId: String?, @Field("auto_reset") autoReset: String, @Field("auto_renew") autoRenew: String,
            @Field("disable_other") disableOther: String, @Field("promo") promo: String?, @Field("coupon") coupon: String?,
            @Field("payment") payment: String?, @Field("traffic") traffic: String, @Field("client") client: String,
            @Field("qrcode") qrcode: Boolean): Observable<Response>

    /**
     * The payment id goes in the query as pid; a null pid sends no query at all.
     */
    @GET("api/v1/payment/status")
    fun checkCode(@Query("pid") pid: String?): Observable<JsonMap>

    @GET("api/v1/tickets")
    fun tickets(): Observable<TicketListEntity>

    @GET("api/v1/tickets/replies")
    fun replies(@Query("id") id: String?): Observable<ReplyListEntity>

    @FormUrlEncoded @POST("api/v1/tickets/create")
    fun createTicket(@Field("title") title: String?, @Field("content") content: String?): Observable<Response>

    /**
     * title is required here, unlike in createTicket, and status is sent as its decimal text, e.g.
     * 0 as "0".
     */
    @FormUrlEncoded @POST("api/v1/tickets/reply")
    fun replyTicket(@Field("id") id: String?, @Field("title") title: String, @Field("content") content: String?,
                    @Field("status") status: Int): Observable<Response>
}
