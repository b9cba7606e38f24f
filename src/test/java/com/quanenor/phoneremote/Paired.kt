package com.quanenor.phoneremote

import com.quanenor.phoneremote.core.Feature
import com.quanenor.phoneremote.core.PairingCodes
import com.quanenor.phoneremote.stubs.FakeAndroidKeyStore
import com.quanenor.phoneremote.stubs.FakeController
import org.robolectric.RuntimeEnvironment

/** The app as Robolectric created it, paired with a fresh controller, remote and every feature on. */
class Paired(relayUrl: String = "") {
    val app = RuntimeEnvironment.getApplication() as RemoteApp
    val controller = FakeController(relayUrl)
    val sas: String

    init {
        FakeAndroidKeyStore.install()
        sas = app.prefs.pair(PairingCodes.parseController(controller.code))
        controller.accept(app.prefs.deviceCode()!!)
        app.prefs.remoteEnabled = true
        Feature.entries.forEach { app.prefs.setFeature(it, true) }
    }
}
