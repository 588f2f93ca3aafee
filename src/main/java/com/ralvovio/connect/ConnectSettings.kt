package com.ralvovio.connect

/**
 * Keeps the routing rules the remote config hands over: domain rules and the ACL list URL.
 */
object ConnectSettings {
    private var domainRules: Array<String>? = null
    private var aclUrl: String? = null

    fun setDomainRules(rules: Array<String>?) {
        domainRules = rules
    }

    fun getDomainRules(): Array<String>? = domainRules

    fun setAclUrl(url: String?) {
        aclUrl = url
    }
}
