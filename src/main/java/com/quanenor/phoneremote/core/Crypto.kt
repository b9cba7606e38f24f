package com.quanenor.phoneremote.core

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Encodings, hashes and the signed strings of the PR2 protocol. */
object Crypto {
    private val rng = SecureRandom()
    private val p256: ECParameterSpec = AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)

    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** Padding is optional. */
    fun b64urlDecode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    private fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "odd hex length" }
        return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    private fun sha256Hex(s: String) = hex(sha256(s.toByteArray(Charsets.UTF_8)))

    /** 128 random bits, base64url: fits in URLs and in the nonce shape. */
    fun randomId(): String = b64url(ByteArray(16).also { rng.nextBytes(it) })

    /** Base64url SPKI → P-256 public key; anything else throws. */
    fun parseP256PublicKey(spki: String): PublicKey {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64urlDecode(spki)))
        val params = (key as ECPublicKey).params
        require(params.curve == p256.curve && params.generator == p256.generator && params.order == p256.order) {
            "not a P-256 key"
        }
        return key
    }

    /** Hex SHA-256 of the SPKI bytes. */
    fun fingerprint(spki: String): String = hex(sha256(b64urlDecode(spki)))

    fun commandCanonical(deviceId: String, timestamp: String, nonce: String, body: String) =
        "PR2-CMD\n$deviceId\n$timestamp\n$nonce\n${sha256Hex(body)}"

    fun responseCanonical(deviceId: String, nonce: String, status: Int, body: String) =
        "PR2-RES\n$deviceId\n$nonce\n$status\n${sha256Hex(body)}"

    /** SHA256withECDSA over [canonical]; false, never a throw, for a bad or malformed signature. */
    fun verify(key: PublicKey, canonical: String, hexSig: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(canonical.toByteArray(Charsets.UTF_8))
            verify(unhex(hexSig))
        }
    }.getOrDefault(false)
}
