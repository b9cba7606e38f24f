package com.quanenor.phoneremote.core

/** A command that can't be parsed; [code] is bad_request, unknown_command or bad_args. */
class CommandException(val code: String, message: String) : Exception(message)
