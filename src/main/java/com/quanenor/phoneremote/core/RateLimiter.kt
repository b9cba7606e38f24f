/*
 * Throttles calls per string key with a token bucket that refills continuously, and locks a key
 * out after repeated failures. tryAcquire refills the bucket from the clock time elapsed since its
 * last call, then spends one token. recordFailure counts failures toward a timed lockout, which
 * both tryAcquire and isLockedOut honour, and recordSuccess clears that count. Every public method
 * synchronizes on the instance, so all callers share one map of buckets safely.
 */
package com.quanenor.phoneremote.core

import java.util.HashMap
import kotlin.math.min

/**
 * Token-bucket per nyckel, med spärr efter upprepade fel.
 */
class RateLimiter(
    private val capacity: Double = 20.0,
    private val refillPerSecond: Double = 1.0,
    private val maxFailures: Int = 5,
    private val lockoutMillis: Long = 60_000,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private class Bucket(var tokens: Double, var last: Long, var failures: Int = 0, var lockedUntil: Long = 0)

    private val buckets = HashMap<String, Bucket>()

    @Synchronized
    fun isLockedOut(key: String): Boolean {
        return (buckets[key]?.lockedUntil ?: 0L) > clock()
    }

    /** True om anropet får gå igenom. */
    @Synchronized
    fun tryAcquire(key: String): Boolean {
        val now = clock()
        val b = buckets.getOrPut(key) { Bucket(capacity, now) }
        if (b.lockedUntil > now) return false
        val elapsed = now - b.last
        // With the defaults, 5 tokens and 3000 ms elapsed give 8 tokens, never more than 20.
        b.tokens = min(capacity, b.tokens + elapsed / 1000.0 * refillPerSecond)
        b.last = now
        if (b.tokens < 1) return false
        b.tokens -= 1
        if (buckets.size > 1000) {
            // Only unlocked buckets that have refilled to full since their last call are dropped. A
            // recreated bucket also starts full.
            buckets.entries.removeIf { (_, v) ->
                v.tokens + (now - v.last) / 1000.0 * refillPerSecond >= capacity && v.lockedUntil < now
            }
        }
        return true
    }

    @Synchronized
    fun recordFailure(key: String) {
        val now = clock()
        val b = buckets.getOrPut(key) { Bucket(capacity, now) }
        b.failures += 1
        // Reaching maxFailures locks the key for lockoutMillis and resets the count, so a new run
        // of failures starts from zero.
        if (b.failures >= maxFailures) {
            b.lockedUntil = now + lockoutMillis
            b.failures = 0
        }
    }

    @Synchronized
    fun recordSuccess(key: String) {
        buckets[key]?.let { it.failures = 0 }
    }
}
