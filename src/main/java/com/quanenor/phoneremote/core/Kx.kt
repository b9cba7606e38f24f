package com.quanenor.phoneremote.core

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

// PR2 key agreement + authenticated encryption (AES-GCM) with AAD binding.
object Kx {
    private val rng = SecureRandom()

    fun generateEcdhKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), rng) }.generateKeyPair()

    /** Raw ECDH shared secret with the peer's SPKI public key (base64url). */
    fun ecdh(priv: PrivateKey, peerSpki: String): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(Crypto.parseP256PublicKey(peerSpki), true)
        return ka.generateSecret()
    }

    /** RFC 5869 HKDF-SHA256 (extract + expand). */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, len: Int = 32): ByteArray {
        // extract
        val prk = hmac(salt, ikm)
        // expand
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        while (out.size() < len) {
            // The first T is empty, so block 1 is HMAC(PRK, info || 0x01).
            t = hmac(prk, t + info.toByteArray(Charsets.UTF_8) + byteArrayOf(i.toByte()))
            out.write(t); i++
        }
        return out.toByteArray().copyOf(len)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    data class SessionKeys(val cmdKey: ByteArray, val resKey: ByteArray, val sas: String)

    /**
     * Derive the session keys from the raw ECDH shared secret. The HKDF salt
     * binds the device id and both sides' public keys; a 6-digit SAS
     * ("123 456") is derived alongside the keys.
     */
    fun deriveSession(shared: ByteArray, deviceId: String, cKey: String, cKx: String,
                      dKey: String, dKx: String): SessionKeys {
        // Both sides must build this string with the same fields in the same order. Changing any
        // id or key changes the salt, and with it every derived key and the SAS.
        val salt = Crypto.sha256("PR2|$deviceId|$cKey|$cKx|$dKey|$dKx".toByteArray(Charsets.UTF_8))
        val cmdKey = hkdf(shared, salt, "PR2 cmd key")
        val resKey = hkdf(shared, salt, "PR2 res key")
        val sasRaw = hkdf(shared, salt, "PR2 sas", 4)
        // Reads the four bytes as an unsigned big-endian number, using Long so the top bit cannot
        // go negative, then keeps six digits. For example, bytes 00 01 E2 40 give 123456, which is
        // shown as "123 456".
        val sasNum = ((sasRaw[0].toLong() and 0xFF) shl 24 or
            ((sasRaw[1].toLong() and 0xFF) shl 16) or
            ((sasRaw[2].toLong() and 0xFF) shl 8) or
            (sasRaw[3].toLong() and 0xFF)) % 1_000_000
        // Zero-padding keeps the code at six digits, so 42 becomes "000042" and is shown as "000
        // 042".
        val sas6 = "%06d".format(sasNum)
        return SessionKeys(cmdKey, resKey, sas6.substring(0, 3) + " " + sas6.substring(3))
    }

    /** AES-GCM encrypt with AAD; returns PR2E envelope JSON. */
    fun seal(key: ByteArray, plaintext: String, aad: String): String {
        // A fresh random IV is drawn on every call. Reusing an IV under the same GCM key breaks
        // confidentiality.
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val ct = c.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return JSONObject().put("enc", "PR2E").put("iv", Crypto.b64url(iv)).put("ct", Crypto.b64url(ct)).toString()
    }

    /** AES-GCM decrypt; returns null if the envelope is not PR2E or auth fails. */
    fun open(key: ByteArray, envelope: String, aad: String): String? = try {
        val o = JSONObject(envelope)
        if (o.optString("enc") != "PR2E") null else {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, Crypto.b64urlDecode(o.getString("iv"))))
            // The AAD must match the string used when sealing. Otherwise doFinal throws and open
            // returns null.
            c.updateAAD(aad.toByteArray(Charsets.UTF_8))
            String(c.doFinal(Crypto.b64urlDecode(o.getString("ct"))), Charsets.UTF_8)
        }
    } catch (e: Exception) { null }

    fun cmdAad(deviceId: String, ts: String, nonce: String) = "PR2-CMD-AAD\n$deviceId\n$ts\n$nonce"
    /**
     * A response sealed for one nonce or status fails to open under any other.
     */
    fun resAad(deviceId: String, nonce: String, status: Int) = "PR2-RES-AAD\n$deviceId\n$nonce\n$status"
}
