package com.quanenor.phoneremote.core

/** An action failure carrying an error code and the HTTP status to report it with. */
class ActionException(val code: String, message: String, val httpStatus: Int = 500) :
    Exception(message)
