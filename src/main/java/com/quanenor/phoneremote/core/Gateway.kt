package com.quanenor.phoneremote.core

import java.util.concurrent.CancellationException

/**
 * Transport-agnostic request pipeline: every route shares exactly this flow, so
 * encryption and replay can't be wired differently per route.
 *
 * Gate order: toggle → lockout → auth → decrypt → parse → rate limit →
 * feature check → dispatch.
 *
 * Pure logic: works against an injected [clock] and an injected [execute] bridge.
 */
class Gateway(
    private val auth: Authenticator,
    private val responseSigner: (deviceId: String, nonce: String, status: Int, body: String) -> String?,
    private val limiter: RateLimiter,
    /**
     * Independent bucket that only `files.read` draws from. It is disjoint from the
     * command [limiter]: a file download streams every block through this same
     * gateway and must not starve interactive commands. The failed-auth lockout is
     * untouched: it is decided by [limiter] before this bucket is consulted.
     */
    private val fileLimiter: RateLimiter =
        RateLimiter(80.0, 40.0),
    private val enabled: () -> Boolean,
    private val featureEnabled: (Feature) -> Boolean,
    private val log: (LogEntry) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
    private val execute: suspend (Command) -> Any,
) {
    suspend fun handle(req: Inbound): Outbound {
        val now = clock()

        if (!enabled()) return Outbound(503, Responses.error(null, "disabled", "Remote control is switched off on the phone"), null)
        // Lockout is checked before authentication, so a locked-out client gets no signature check
        // at all. Replies up to the auth step are unsealed and unsigned because no pairing key is
        // known yet.
        if (limiter.isLockedOut(req.clientKey)) {
            return Outbound(429, Responses.error(null, "locked_out", "Too many failed attempts, try again later"), null)
        }

        // From here on, `auth` is the local result, not the Authenticator property it shadows.
        val auth = auth.authenticate(req.timestamp, req.nonce, req.signature, req.body)
        if (auth is AuthResult.Denied) {
            // Only a denied signature counts toward lockout. Decrypt, parse and later failures
            // never do.
            limiter.recordFailure(req.clientKey)
            log(LogEntry(now, req.transport, "Nekad begäran", false, auth.reason))
            return Outbound(401, Responses.error(null, "unauthorized", auth.reason), null)
        }
        auth as AuthResult.Ok
        val p = auth.pairing
        // Success is recorded before decryption, so a correctly signed request with a body that
        // won't open still counts as a success.
        limiter.recordSuccess(req.clientKey)

        val cmdAad = Kx.cmdAad(p.deviceId, auth.timestamp, auth.nonce)
        val plaintext = Kx.open(p.cmdKey, req.body, cmdAad)
        if (plaintext == null) {
            log(LogEntry(now, req.transport, "Kunde inte dekryptera", false, "decrypt_failed"))
            // Once a pairing is known, every reply, errors included, is sealed and signed with
            // that pairing's keys.
            return handleOut(p, auth, 400, Responses.error(null, "decrypt_failed", "Body must be a PR2E envelope sealed with the paired key"))
        }

        val parsed: ParsedRequest
        try {
            parsed = CommandParser.parse(plaintext)
        } catch (e: CommandException) {
            log(LogEntry(now, req.transport, "Ogiltigt kommando", false, e.code))
            return handleOut(p, auth, 400, Responses.error(null, e.code, e.message ?: e.code))
        }
        val summary = parsed.command.logSummary()

        // A file transfer draws from its own limiter: it is one download, streamed block
        // by block through this pipeline, and must not be judged against the handful of
        // commands per second that protect the interactive surface.
        val limiterFor = if (parsed.command is Command.FilesRead) fileLimiter else limiter
        // The limiter is consulted only after decrypting and parsing, because the bucket depends
        // on the command type.
        if (!limiterFor.tryAcquire(req.clientKey)) {
            log(LogEntry(now, req.transport, "Hastighetsbegränsad", false, "rate_limited"))
            // From here replies carry the parsed request id. Earlier errors pass null because no
            // id is known yet.
            return handleOut(p, auth, 429, Responses.error(parsed.id, "rate_limited", "Too many requests"))
        }

        // Per-feature lock: a command whose feature is switched off never reaches
        // the phone. 403, not 401 — the caller is authenticated and paired, just
        // not allowed *this*, and the reason is what the caller is told.
        val feature = Feature.required(parsed.command)
        if (feature != null && !featureEnabled(feature)) {
            log(LogEntry(now, req.transport, summary, false, "disabled:${feature.key}"))
            return handleOut(
                p, auth, 403,
                Responses.error(
                    parsed.id, "disabled",
                    "Feature '${feature.key}' (${feature.label}) is switched off in the app. " +
                        "Robin must enable it on the phone.",
                ),
            )
        }

        return try {
            val result = execute(parsed.command)
            log(LogEntry(now, req.transport, summary, true, "ok"))
            handleOut(p, auth, 200, Responses.ok(parsed.id, result))
        } catch (e: ActionException) {
            log(LogEntry(now, req.transport, summary, false, e.code))
            handleOut(p, auth, e.httpStatus, Responses.error(parsed.id, e.code, e.message ?: e.code))
        } catch (e: SecurityException) {
            log(LogEntry(now, req.transport, summary, false, "permission_denied"))
            handleOut(p, auth, 403, Responses.error(parsed.id, "permission_denied", e.message ?: "Permission missing"))
        } catch (e: CancellationException) {
            // Must propagate: swallowing it (as `catch (Exception)` would) breaks
            // structured concurrency and makes shutdown of an in-flight request
            // impossible.
            throw e
        } catch (e: Exception) {
            log(LogEntry(now, req.transport, summary, false, "internal_error"))
            handleOut(p, auth, 500, Responses.error(parsed.id, "internal_error", "${e.javaClass.simpleName}: ${e.message ?: ""}"))
        }
    }

    /** Seal the response body and attach the response signature over it. */
    private fun handleOut(p: Pairing, auth: AuthResult.Ok, status: Int, plaintext: String): Outbound {
        // Device id, request nonce and status are all bound into the AAD and the signature. A
        // sealed body therefore can't be replayed against another request or relabelled with
        // another status.
        val sealed = Kx.seal(p.resKey, plaintext, Kx.resAad(p.deviceId, auth.nonce, status))
        return Outbound(status, sealed, responseSigner(p.deviceId, auth.nonce, status, sealed))
    }
}
