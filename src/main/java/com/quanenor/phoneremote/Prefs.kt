/*
 * Stores settings and pairing state in private SharedPreferences and rebuilds a Pairing from them.
 * pair derives a new session from the controller code and writes it with commit. pairing decrypts
 * the stored keys once and caches the result. unpair removes the stored pairing values, switches
 * remote off and deletes the device key. Any write to the key entries must also clear
 * cachedPairing, or the old keys stay in use.
 */
package com.quanenor.phoneremote

import android.content.Context
import android.content.SharedPreferences
import com.quanenor.phoneremote.core.Crypto
import com.quanenor.phoneremote.core.Feature
import com.quanenor.phoneremote.core.Kx
import com.quanenor.phoneremote.core.Pairing
import com.quanenor.phoneremote.core.PairingCodes

class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("phoneremote", Context.MODE_PRIVATE)

    var remoteEnabled: Boolean get() = sp.getBoolean("remote_enabled", false)
        set(v) = sp.edit().putBoolean("remote_enabled", v).apply()
    var bootStart: Boolean get() = sp.getBoolean("boot_start", false)
        set(v) = sp.edit().putBoolean("boot_start", v).apply()
    var localEnabled: Boolean get() = sp.getBoolean("local_enabled", false)
        set(v) = sp.edit().putBoolean("local_enabled", v).apply()
    var localPort: Int get() = sp.getInt("local_port", 8765)
        set(v) = sp.edit().putInt("local_port", v).apply()
    /**
     * The setter trims whitespace and then trailing slashes, so " x// " is stored as "x".
     */
    var relayUrl: String get() = sp.getString("relay_url", null) ?: "https://server.example"
        set(v) = sp.edit().putString("relay_url", v.trim().trimEnd('/')).apply()

    fun feature(f: Feature): Boolean = sp.getBoolean("feature_${f.key}", false)
    fun setFeature(f: Feature, on: Boolean) = sp.edit().putBoolean("feature_${f.key}", on).apply()

    val deviceId: String? get() = sp.getString("device_id", null)
    val controllerSpki: String? get() = sp.getString("controller_spki", null)
    val sas: String? get() = sp.getString("sas", null)
    /**
     * res_key_enc is not checked here, so pairing() can still return null when this is true.
     */
    fun isPaired() = deviceId != null && controllerSpki != null && sp.contains("cmd_key_enc")

    /**
     * Volatile makes a cached value visible across threads. Two threads that miss the cache at the
     * same time may each decrypt.
     */
    @Volatile private var cachedPairing: Pairing? = null

    fun pairing(): Pairing? {
        cachedPairing?.let { return it }
        if (!isPaired()) return null
        // Any failed parse or decrypt, or a missing res_key_enc, becomes null. A null result is
        // not cached, so the next call tries again.
        return runCatching {
            Pairing(
                deviceId = deviceId!!,
                controllerKey = Crypto.parseP256PublicKey(controllerSpki!!),
                cmdKey = SecretBox.decrypt(sp.getString("cmd_key_enc", null)!!),
                resKey = SecretBox.decrypt(sp.getString("res_key_enc", null)!!),
            )
        }.getOrNull()?.also { cachedPairing = it }
    }

    /**
     * Returns null unless the id, the device public key, the key-exchange key and the controller
     * key all exist.
     */
    fun deviceCode(): String? {
        val id = deviceId ?: return null
        val spki = DeviceKey.publicSpki() ?: return null
        val kx = sp.getString("device_kx_spki", null) ?: return null
        val ctrl = controllerSpki ?: return null
        return PairingCodes.deviceCode(id, spki, kx, ctrl)
    }

    fun pair(code: PairingCodes.ControllerCode): String {
        // Regenerating first gives each pairing a new device key. A previous controller's
        // enrolment stops verifying.
        DeviceKey.regenerate()
        val deviceSpki = DeviceKey.publicSpki() ?: error("device key missing")
        val deviceId = Crypto.randomId()
        val kp = Kx.generateEcdhKeyPair()
        val devKx = Crypto.b64url(kp.public.encoded)
        val shared = Kx.ecdh(kp.private, code.kxSpki)
        val s = Kx.deriveSession(shared, deviceId, code.keySpki, code.kxSpki, deviceSpki, devKx)
        // Zeroes the raw shared secret once the session values have been derived from it.
        shared.fill(0)
        val e = sp.edit()
            .putString("device_id", deviceId)
            .putString("controller_spki", code.keySpki)
            .putString("device_kx_spki", devKx)
            .putString("cmd_key_enc", SecretBox.encrypt(s.cmdKey))
            .putString("res_key_enc", SecretBox.encrypt(s.resKey))
            .putString("sas", s.sas)
        // An empty relay URL in the code keeps the current setting.
        if (code.relayUrl.isNotEmpty()) e.putString("relay_url", code.relayUrl)
        // commit writes synchronously, so the new pairing is stored before the SAS is returned.
        e.commit()
        cachedPairing = null // drop the cache so the fresh session is decrypted on next use
        return s.sas
    }

    /**
     * The device key is deleted after the prefs commit. The cache is cleared last.
     */
    fun unpair() {
        sp.edit()
            .remove("device_id").remove("controller_spki").remove("device_kx_spki")
            .remove("cmd_key_enc").remove("res_key_enc").remove("sas")
            .putBoolean("remote_enabled", false)
            .commit()
        DeviceKey.delete()
        cachedPairing = null
    }
}
