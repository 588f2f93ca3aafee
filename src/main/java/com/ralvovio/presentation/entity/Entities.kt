/*
 * Raw answer types that mirror the panel's JSON before it is converted to beans. Small helpers on
 * them turn missing data into empty values.
 */
package com.ralvovio.presentation.entity

import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.SubLink
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.User

// The panel's answers as ApiService reads them (JSON keys = field names).
class DataEntity<T> { var data: T? = null }

/**
 * A missing key reads as an empty string, never null.
 */
class JsonMap : HashMap<String, String>() { fun getString(key: String): String = get(key) ?: "" }

class NoticeEntity { var id: String? = null; var date: String? = null; var content: String? = null }

class PlanListEntity { var list: List<Plan> = emptyList() }

class ShareEntity { var shareUrl: String = "" }

/**
 * tickets() gives an empty list when data is null, so callers need no null check.
 */
class TicketListEntity { var data: List<Ticket>? = null; fun tickets() = data.orEmpty() }

/**
 * The replies sit two levels down, under data.data; if either level is null, the result is an
 * empty list.
 */
class ReplyListEntity { var data: DataEntity<List<Reply>>? = null; fun replies() = data?.data.orEmpty() }

class GeetestEntity { var geetest_challenge: String? = null; var geetest_validate: String? = null; var geetest_seccode: String? = null }

/**
 * host is the only constructor argument; testHost starts unset and delay starts at zero.
 */
class HostEntity(var host: String = "") { var testHost: String? = null; var delay: Long = 0 }

/**
 * result has this same type, so an answer that nests the payment fields under result parses into
 * the same shape.
 */
class PaymentEntity { var result: PaymentEntity? = null; var url: String? = null; var qrcode: String? = null; var pid: String? = null; var type: String? = null }

class InviteEntity {
    var code: Code? = null; var invite_num: String? = null; var code_payback: String? = null; var paybacks_sum: String? = null
    var host: String? = null; var paybacks: Paybacks? = null
    class Code { var code: String? = null }
    class Paybacks { var total: Int? = null; var data: List<Item>? = null }
    class Item { var id: String? = null; var total: String? = null; var user_id: String? = null; var ref_get: String? = null; var datetime: Long? = null }
}

class UserEntity {
    var user = User(); var gravatar: String? = null; var info = Info(); var subLink: SubLink? = null
    class Info { var notification: JsonMap? = null; var subUrl: String? = null; var ssrSubToken: String? = null }
}
