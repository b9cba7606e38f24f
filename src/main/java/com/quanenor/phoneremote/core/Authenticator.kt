package com.quanenor.phoneremote.core

import java.util.LinkedHashMap
import kotlin.math.abs

/**
 * Verifies request signatures and prevents replay.
 *
 * A request's timestamp must lie within [maxSkewSeconds] of [clock]. A nonce is recorded for
 * 2 * [maxSkewSeconds] and rejected while it is still recorded.
 */
class Authenticator(
    private val pairing: () -> Pairing?,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val maxSkewSeconds: Long = 60,
) {
    /** nonce -> expiresAtSeconds (now + 2 * maxSkewSeconds + 1) */
    private val seenNonces = LinkedHashMap<String, Long>()

    fun authenticate(
        timestamp: String?,
        nonce: String?,
        signature: String?,
        body: String,
    ): AuthResult {
        val p = pairing() ?: return AuthResult.Denied("not_paired")
        if (timestamp == null || nonce == null || signature == null)
            return AuthResult.Denied("missing_signature")

        val ts = timestamp.toLongOrNull() ?: return AuthResult.Denied("bad_timestamp")
        val now = clock()
        if (abs(now - ts) > maxSkewSeconds) return AuthResult.Denied("timestamp_out_of_window")

        // The nonce is untrusted client input, so bound its shape ([A-Za-z0-9_-]{16,128}).
        if (nonce.length !in 16..128 || !nonce.all { it.isLetterOrDigit() || it == '-' || it == '_' })
            return AuthResult.Denied("bad_nonce")
        // Reject oversized signatures before they reach the crypto layer.
        if (signature.length > 300) return AuthResult.Denied("bad_signature")

        // The raw timestamp string is what gets signed, not its parsed value.
        val canonical = Crypto.commandCanonical(p.deviceId, timestamp, nonce, body)
        if (!Crypto.verify(p.controllerKey, canonical, signature.lowercase()))
            return AuthResult.Denied("bad_signature")

        // Prune only expired nonces, then check-and-record. Never clear(): a replay must be
        // rejected for its full window. At capacity the oldest entry is evicted.
        synchronized(seenNonces) {
            // This runs only after the signature verifies, so unsigned requests cannot fill the
            // table. Insertion order matches expiry order while the clock never goes back, so
            // pruning can stop at the first live entry.
            val it = seenNonces.entries.iterator()
            while (it.hasNext() && it.next().value < now) it.remove()
            if (seenNonces.containsKey(nonce)) return AuthResult.Denied("replay")
            // For example, a nonce seen at now=1000 with a skew of 60 is kept until 1121; its
            // timestamp is at most 1060, so from 1121 the clock check rejects it anyway.
            seenNonces[nonce] = now + 2 * maxSkewSeconds + 1  // keep while a replay could still verify
            while (seenNonces.size > 10000) seenNonces.remove(seenNonces.keys.first())
        }
        return AuthResult.Ok(nonce, timestamp, p)
    }
}
