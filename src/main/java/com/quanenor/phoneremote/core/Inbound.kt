package com.quanenor.phoneremote.core

/** A request as the gateway sees it: the signed headers plus the raw body. */
data class Inbound(
    val transport: String,
    val clientKey: String,
    val timestamp: String?,
    val nonce: String?,
    val signature: String?,
    val body: String,
)
