package com.quanenor.phoneremote

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.quanenor.phoneremote.core.Feature
import com.quanenor.phoneremote.core.LogEntry
import com.quanenor.phoneremote.stubs.FakeAndroidKeyStore
import com.quanenor.phoneremote.stubs.FakeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as RemoteApp
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)

    @Test
    fun pairingShowsTheControllersSasAndTheDeviceCodeOrTheError() {
        FakeAndroidKeyStore.install()
        val controller = FakeController()
        type(R.id.code, controller.code)
        click(R.id.pair)
        val deviceCode = app.prefs.deviceCode()!!
        assertTrue(text(R.id.pairing_info).contains(controller.accept(deviceCode)))
        assertTrue(text(R.id.pairing_info).contains(deviceCode))

        type(R.id.code, "fel")
        click(R.id.pair)
        assertEquals("Koden ska börja med PR2C:", text(R.id.pairing_info))
    }

    @Test
    fun switchesAndFieldsChangeTheSettings() {
        activity.findViewById<Switch>(R.id.remote).performClick()
        assertEquals(RemoteService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val files = activity.findViewById<LinearLayout>(R.id.features).getChildAt(Feature.entries.indexOf(Feature.FILES)) as Switch
        assertEquals("Filer", files.text)
        files.performClick()
        assertTrue(app.prefs.feature(Feature.FILES))

        type(R.id.relay_url, "http://relay.example")
        click(R.id.save)
        assertEquals("Reläadressen måste vara https://", text(R.id.settings_info))
        assertEquals("https://server.example", app.prefs.relayUrl)
        type(R.id.relay_url, "https://relay.example/")
        type(R.id.port, "9000")
        click(R.id.save)
        assertEquals("https://relay.example" to 9000, app.prefs.relayUrl to app.prefs.localPort)
    }

    @Test
    fun logShowsNewEntriesAndClears() {
        app.appendLog(LogEntry(System.currentTimeMillis(), "lokal", "Appstatistik (från 0, högst 40)", true, "ok"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(R.id.log).contains("lokal OK Appstatistik (från 0, högst 40) (ok)"))
        click(R.id.clear_log)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", text(R.id.log))
    }
}
