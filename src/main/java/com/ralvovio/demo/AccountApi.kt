/*
 * Declares the account operations the app calls, each as an RxJava 1 Observable: sign-in and
 * registration, passwords, invites, payments, tickets and replies, plans, balance, notifications
 * and promo codes. Calls that need several inputs take an editor object, while lookups take a
 * plain id or code string. Many answer with the shared Response type, and reads answer with the
 * bean or list they fetch.
 */
package com.ralvovio.demo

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
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.bean.UserEditor
import rx.Observable

interface AccountApi {
    fun login(editor: UserEditor): Observable<Response>
    fun info(): Observable<Response>
    fun getInvite(): Observable<Invite>
    /**
     * The share URL and the balance arrive as plain strings rather than beans.
     */
    fun getShareUrl(): Observable<String>
    /**
     * createPayment accepts a null editor, unlike requestPayment, which needs one.
     */
    fun createPayment(editor: PayRequestEditor?): Observable<Payment>
    fun getTicket(id: String?): Observable<Ticket>
    fun getReplies(id: String?): Observable<List<Reply>>
    fun createTicket(editor: TicketEditor): Observable<Response>
    fun getTickets(): Observable<List<Ticket>>
    fun closeTicket(id: String?): Observable<Response>
    fun replyToTicket(editor: TicketEditor): Observable<Response>
    fun getPlans(): Observable<List<Plan>>
    fun purchasePlan(editor: PurchaseEditor): Observable<Response>
    fun getBalance(): Observable<String>
    fun getNotifications(): Observable<List<Notification>>
    fun getNotification(): Observable<Notification>
    fun getPromo(code: String?, id: String?): Observable<Promo>
    fun sendRegisterCode(email: String?): Observable<Response>
    fun changePassword(editor: UserEditor): Observable<Response>
    /**
     * resetPassword likewise accepts a null editor, while the other UserEditor calls need one.
     */
    fun resetPassword(editor: UserEditor?): Observable<Response>
    fun registerUser(editor: UserEditor): Observable<Response>
    fun verifyCaptcha(c: String?): Observable<Result>
    fun requestPayment(editor: PayRequestEditor): Observable<Response>
    fun orders(): Observable<List<Order>>
    fun checkCode(copy: String?): Observable<Boolean>
}
