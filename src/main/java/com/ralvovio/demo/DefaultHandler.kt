package com.ralvovio.demo

/**
 * 默认处理器
 */
internal open class DefaultHandler : BaseHandler()
