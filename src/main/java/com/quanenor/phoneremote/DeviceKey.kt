/*
 * Keeps one EC signing key pair under a fixed alias in the Android Keystore, used at pairing and
 * for signing responses. regenerate replaces the pair, publicSpki reads the public key from the
 * keystore certificate, and sign reloads the private key on every call. Failures in delete,
 * publicSpki and sign are swallowed, and the last two return null, so callers must handle a
 * missing key.
 */
package com.quanenor.phoneremote

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.quanenor.phoneremote.core.Crypto
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** Device request-signing key in the Android Keystore (non-exportable secp256r1). The public key
 *  is enrolled at pairing; `sign` returns the hex-encoded SHA256withECDSA signature. */
object DeviceKey {
    private const val ALIAS = "phoneremote_device_key"
    private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun regenerate() {
        // Deleting first means the old key is gone even if generation then throws.
        delete()
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        kpg.generateKeyPair()
    }

    fun delete() {
        runCatching { ks().deleteEntry(ALIAS) }
    }

    fun publicSpki(): String? = runCatching { Crypto.b64url(ks().getCertificate(ALIAS).publicKey.encoded) }.getOrNull()

    fun sign(data: String): String? = runCatching {
        // If no entry exists, the cast fails and runCatching turns it into null.
        val priv = ks().getKey(ALIAS, null) as PrivateKey
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(priv)
        s.update(data.toByteArray(Charsets.UTF_8))
        Crypto.hex(s.sign())
    }.getOrNull()
}
