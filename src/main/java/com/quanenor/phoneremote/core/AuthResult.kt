package com.quanenor.phoneremote.core

/**
 * Outcome of request authentication. An `Ok` only means the request's signature, timestamp
 * and nonce checked out against the current pairing.
 */
sealed class AuthResult {
    data class Ok(val nonce: String, val timestamp: String, val pairing: Pairing) : AuthResult()
    /**
     * The reason is a short code such as "replay" or "bad_nonce".
     */
    data class Denied(val reason: String) : AuthResult()
}
