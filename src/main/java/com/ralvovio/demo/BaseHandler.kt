package com.ralvovio.demo

/**
 * Base of the handlers.
 */
open class BaseHandler
