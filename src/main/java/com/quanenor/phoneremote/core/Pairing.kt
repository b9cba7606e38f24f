package com.quanenor.phoneremote.core

import java.security.PublicKey

/** Pairing state: the paired device, the controller's public key and the session keys. */
data class Pairing(
    val deviceId: String,
    val controllerKey: PublicKey,
    val cmdKey: ByteArray,
    val resKey: ByteArray
)
