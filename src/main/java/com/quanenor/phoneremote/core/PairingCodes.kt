package com.quanenor.phoneremote.core

import org.json.JSONObject

/** Kontrollerns parningskod och enhetens svarskod. */
object PairingCodes {

    /** Parad kontroller så som enheten ser den. */
    data class ControllerCode(
        /** Signeringsnyckel (P-256 SPKI). */
        val keySpki: String,
        /** Nyckelutbytesnyckel (P-256 SPKI). */
        val kxSpki: String,
        /** Reläns bas-URL, eller "" om ingen angavs. */
        val relayUrl: String
    )

    /** Parar in en kontroller: PR2C:<base64url-json> */
    fun parseController(raw: String): ControllerCode {
        /**
         * Spaces and newlines are stripped so a code that was wrapped or spaced out when copied
         * still parses.
         */
        val s = raw.trim().replace("\n", "").replace(" ", "")
        require(s.startsWith("PR2C:")) { "Koden ska börja med PR2C:" }
        /**
         * Any decoding or JSON failure becomes IllegalArgumentException, so callers handle one
         * exception type for every bad code.
         */
        val json = try {
            JSONObject(String(Crypto.b64urlDecode(s.removePrefix("PR2C:")), Charsets.UTF_8))
        } catch (e: Exception) {
            throw IllegalArgumentException("Koden går inte att läsa")
        }
        /**
         * optInt returns 0 when "v" is missing or not numeric, so such codes fail here as a wrong
         * version.
         */
        require(json.optInt("v") == 2) { "Fel version på koden" }

        val key = json.optString("key")
        /**
         * The key is parsed only to check it; the SPKI string is kept exactly as given.
         */
        try { Crypto.parseP256PublicKey(key) }
        catch (e: Exception) { throw IllegalArgumentException("Ogiltig nyckel i koden") }

        val kx = json.optString("kx")
        try { Crypto.parseP256PublicKey(kx) }
        catch (e: Exception) { throw IllegalArgumentException("Ogiltig nyckelutbytesnyckel i koden") }

        val relay = json.optString("relay", "").trimEnd('/')
        if (relay.isNotEmpty()) {
            require(isAllowedRelayUrl(relay)) { "Reläadressen måste vara https://" }
        }
        return ControllerCode(keySpki = key, kxSpki = kx, relayUrl = relay)
    }

    /**
     * Bygger enhetens svarskod till kontrollern: PR2D:<base64url-json>
     * `cfp` = fingeravtrycket av kontrollerns nyckel.
     */
    fun deviceCode(deviceId: String, deviceSpki: String, deviceKxSpki: String, controllerSpki: String): String {
        val json = JSONObject()
            .put("v", 2)
            .put("device", deviceId)
            .put("key", deviceSpki)
            .put("kx", deviceKxSpki)
            .put("cfp", Crypto.fingerprint(controllerSpki))
            .toString()
        // The "PR2D:" prefix sets device codes apart from "PR2C:" controller codes.
        return "PR2D:" + Crypto.b64url(json.toByteArray(Charsets.UTF_8))
    }

    /** Reläadresser måste vara https (localhost tillåts även via http). */
    fun isAllowedRelayUrl(u: String): Boolean {
        val l = u.lowercase()
        return l.matches(Regex("^https://[a-z0-9.-]+(:[0-9]{1,5})?(/.*)?$")) ||
            l.matches(Regex("^http://(127\\.0\\.0\\.1|localhost|10\\.0\\.2\\.2)(:[0-9]{1,5})?(/.*)?$"))
    }
}
