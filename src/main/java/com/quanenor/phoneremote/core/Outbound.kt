package com.quanenor.phoneremote.core

// An outbound response: HTTP status, body and an optional signature.
data class Outbound(val status: Int, val body: String, val signature: String?)
