// STAND-IN for the controller, the other side of the pairing (not part of this app). It makes a
// PR2C: code, reads the phone's PR2D: reply, derives the same session with core.Kx, sends signed,
// sealed commands (to the gateway or to a URL) and checks and opens the replies.
package com.quanenor.phoneremote.stubs

import com.quanenor.phoneremote.core.Crypto
import com.quanenor.phoneremote.core.Inbound
import com.quanenor.phoneremote.core.Kx
import com.quanenor.phoneremote.core.Outbound
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.PublicKey
import java.security.Signature

class FakeController(relayUrl: String = "") {
    private val signKeys = Kx.generateEcdhKeyPair()
    private val kxKeys = Kx.generateEcdhKeyPair()
    private val keySpki = Crypto.b64url(signKeys.public.encoded)
    private val kxSpki = Crypto.b64url(kxKeys.public.encoded)

    val code = "PR2C:" + Crypto.b64url(
        JSONObject().put("v", 2).put("key", keySpki).put("kx", kxSpki).put("relay", relayUrl)
            .toString().toByteArray(Charsets.UTF_8),
    )

    lateinit var deviceId: String
    private lateinit var deviceKey: PublicKey
    private lateinit var session: Kx.SessionKeys

    /** Reads the phone's PR2D: code and returns the SAS that the phone must show too. */
    fun accept(deviceCode: String): String {
        val o = JSONObject(String(Crypto.b64urlDecode(deviceCode.removePrefix("PR2D:")), Charsets.UTF_8))
        check(o.getString("cfp") == Crypto.fingerprint(keySpki)) { "the device code names another controller" }
        deviceId = o.getString("device")
        deviceKey = Crypto.parseP256PublicKey(o.getString("key"))
        val shared = Kx.ecdh(kxKeys.private, o.getString("kx"))
        session = Kx.deriveSession(shared, deviceId, keySpki, kxSpki, o.getString("key"), o.getString("kx"))
        return session.sas
    }

    /** A signed, sealed request for [command], as the gateway receives it. */
    fun request(
        command: JSONObject,
        timestamp: String = (System.currentTimeMillis() / 1000).toString(),
        nonce: String = Crypto.randomId(),
        clientKey: String = "controller",
    ): Inbound {
        val body = Kx.seal(session.cmdKey, command.toString(), Kx.cmdAad(deviceId, timestamp, nonce))
        return signed(timestamp, nonce, body, clientKey)
    }

    /** Signs [body] as it stands, sealed or not. */
    fun signed(timestamp: String, nonce: String, body: String, clientKey: String = "controller"): Inbound {
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(signKeys.private)
            update(Crypto.commandCanonical(deviceId, timestamp, nonce, body).toByteArray(Charsets.UTF_8))
            Crypto.hex(sign())
        }
        return Inbound("controller", clientKey, timestamp, nonce, sig, body)
    }

    /** Checks the reply's signature and opens it; throws when either fails. */
    fun open(request: Inbound, reply: Outbound): JSONObject {
        val nonce = request.nonce!!
        val canonical = Crypto.responseCanonical(deviceId, nonce, reply.status, reply.body)
        check(reply.signature != null && Crypto.verify(deviceKey, canonical, reply.signature!!)) { "bad reply signature" }
        val plain = Kx.open(session.resKey, reply.body, Kx.resAad(deviceId, nonce, reply.status))
        return JSONObject(checkNotNull(plain) { "reply does not open" })
    }

    /** POSTs [command] to [url] and returns the opened reply with its HTTP status. */
    fun send(url: String, command: JSONObject): Pair<Int, JSONObject> {
        val req = request(command)
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-PR2-Timestamp", req.timestamp)
        c.setRequestProperty("X-PR2-Nonce", req.nonce)
        c.setRequestProperty("X-PR2-Signature", req.signature)
        c.outputStream.use { it.write(req.body.toByteArray(Charsets.UTF_8)) }
        val status = c.responseCode
        val body = (if (status < 400) c.inputStream else c.errorStream).use { String(it.readBytes(), Charsets.UTF_8) }
        return status to open(req, Outbound(status, body, c.getHeaderField("X-PR2-Signature")))
    }
}
