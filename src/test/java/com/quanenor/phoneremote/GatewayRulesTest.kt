package com.quanenor.phoneremote

import com.quanenor.phoneremote.core.ActionException
import com.quanenor.phoneremote.core.Authenticator
import com.quanenor.phoneremote.core.Crypto
import com.quanenor.phoneremote.core.Feature
import com.quanenor.phoneremote.core.Gateway
import com.quanenor.phoneremote.core.Inbound
import com.quanenor.phoneremote.core.Outbound
import com.quanenor.phoneremote.core.RateLimiter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayRulesTest {
    private val p = Paired().also { it.app.serviceRunning.value = true }
    private val stats = JSONObject().put("cmd", "list_app_stats")

    private fun handle(req: Inbound, gateway: Gateway = p.app.gateway) = runBlocking { gateway.handle(req) }
    private fun error(reply: Outbound) = JSONObject(reply.body).getJSONObject("error")

    /** Status and error code of a sealed reply, after checking its signature and opening it. */
    private fun opened(req: Inbound, gateway: Gateway = p.app.gateway): Pair<Int, String> {
        val reply = handle(req, gateway)
        return reply.status to p.controller.open(req, reply).getJSONObject("error").getString("code")
    }

    @Test
    fun offDeniedAndLockedOutRequestsGetUnsignedErrors() {
        p.app.serviceRunning.value = false
        assertEquals(503, handle(p.controller.request(stats)).status)
        p.app.serviceRunning.value = true

        val good = p.controller.request(stats)
        assertEquals(200, handle(good).status)
        val denials = listOf(
            good.copy(signature = "00" + good.signature!!.drop(2)),
            good.copy(signature = null),
            p.controller.request(stats, timestamp = (System.currentTimeMillis() / 1000 - 600).toString()),
            p.controller.request(stats, nonce = "kort"),
            good,
        ).map { handle(it) }
        denials.forEach { assertEquals(401, it.status); assertNull(it.signature) }
        assertEquals(
            listOf("bad_signature", "missing_signature", "timestamp_out_of_window", "bad_nonce", "replay"),
            denials.map { error(it).getString("message") },
        )
        // Five denials in a row lock this client out, and only this one.
        val locked = handle(p.controller.request(stats))
        assertEquals(429 to "locked_out", locked.status to error(locked).getString("code"))
        assertEquals(200, handle(p.controller.request(stats, clientKey = "annan")).status)
    }

    @Test
    fun bodyCommandFeatureAndRateRulesGetSealedErrors() {
        val unsealed = p.controller.signed((System.currentTimeMillis() / 1000).toString(), Crypto.randomId(), "{}")
        assertEquals(400 to "decrypt_failed", opened(unsealed))
        assertEquals(400 to "bad_request", opened(p.controller.request(JSONObject())))
        assertEquals(400 to "unknown_command", opened(p.controller.request(JSONObject().put("cmd", "reboot"))))

        p.app.prefs.setFeature(Feature.APP_STATS, false)
        assertEquals(403 to "disabled", opened(p.controller.request(stats)))

        // Decrypt and parse failures took no token; with 19 more the burst of 20 is spent. A file
        // read draws from its own bucket and still passes.
        val read = JSONObject().put("cmd", "files.read").put("args", JSONObject().put("path", "/saknas"))
        repeat(19) { assertEquals(403, handle(p.controller.request(stats)).status) }
        assertEquals(429 to "rate_limited", opened(p.controller.request(stats)))
        assertEquals(404 to "not_found", opened(p.controller.request(read)))
    }

    @Test
    fun actionFailuresMapToTheirStatus() {
        fun failingWith(e: Exception) = Gateway(
            auth = Authenticator({ p.app.prefs.pairing() }),
            responseSigner = { id, nonce, status, body -> DeviceKey.sign(Crypto.responseCanonical(id, nonce, status, body)) },
            limiter = RateLimiter(),
            enabled = { true },
            featureEnabled = { true },
            log = {},
        ) { throw e }
        assertEquals(409 to "busy", opened(p.controller.request(stats), failingWith(ActionException("busy", "upptagen", 409))))
        assertEquals(403 to "permission_denied", opened(p.controller.request(stats), failingWith(SecurityException("nej"))))
        assertEquals(500 to "internal_error", opened(p.controller.request(stats), failingWith(IllegalStateException("trasig"))))
    }
}
