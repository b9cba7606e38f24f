package com.quanenor.phoneremote

import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import com.quanenor.phoneremote.core.LogEntry
import com.quanenor.phoneremote.core.PairingCodes
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private fun cmd(name: String, args: JSONObject = JSONObject()) = JSONObject().put("id", "r1").put("cmd", name).put("args", args)

    @Test
    fun startCreatesChannelAndReloadsLog() {
        val app = RuntimeEnvironment.getApplication() as RemoteApp
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(RemoteApp.CHANNEL_ID) != null)
        val older = LogEntry(1, "lokal", "Första", true, "ok")
        val newer = LogEntry(2, "relä", "Andra", false, "bad_args")
        app.appendLog(older)
        app.appendLog(newer)
        app.log.value = emptyList()
        app.onCreate()
        assertEquals(listOf(newer, older), app.log.value)
    }

    @Test
    fun pairDerivesTheSameSasAndUnpairForgetsIt() {
        val paired = Paired()
        assertEquals(paired.sas, paired.controller.accept(paired.app.prefs.deviceCode()!!))
        paired.app.prefs.unpair()
        assertFalse(paired.app.prefs.isPaired())
        assertFalse(paired.app.prefs.remoteEnabled)
        assertNull(paired.app.prefs.pairing())
        assertNull(paired.app.prefs.deviceCode())
    }

    @Test
    fun badControllerCodesAreRefusedWithTheirMessage() {
        fun message(code: String) = runCatching { PairingCodes.parseController(code) }.exceptionOrNull()!!.message
        assertEquals("Koden ska börja med PR2C:", message("hej"))
        assertEquals("Koden går inte att läsa", message("PR2C:!!!"))
        val wrongVersion = "PR2C:" + Base64.getUrlEncoder().encodeToString("""{"v":1}""".toByteArray())
        assertEquals("Fel version på koden", message(wrongVersion))
    }

    @Test
    fun listAppStatsAnswersSignedAndSealed() = runBlocking {
        val p = Paired()
        p.app.serviceRunning.value = true
        val usm = shadowOf(p.app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        for ((pkg, ms) in listOf("se.lite" to 5L, "se.mycket" to 500L)) {
            usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now - 10).setTotalTimeInForeground(ms).setLastTimeUsed(now - 10).build())
        }
        val req = p.controller.request(cmd("list_app_stats"))
        val reply = p.controller.open(req, p.app.gateway.handle(req))
        val apps = reply.getJSONObject("result").getJSONArray("apps")
        assertEquals("r1", reply.getString("id"))
        assertEquals(listOf("se.mycket", "se.lite"), (0 until apps.length()).map { apps.getJSONObject(it).getString("package") })
        assertEquals(500L, apps.getJSONObject(0).getLong("foregroundMs"))
        assertEquals("Appstatistik (från 0, högst 40)", p.app.log.value.first().summary)
    }

    @Test
    fun filesReadAnswersOneBlockAndMissingFileIs404() = runBlocking {
        val p = Paired()
        p.app.serviceRunning.value = true
        val f = File(p.app.filesDir, "data.bin").apply { writeText("hej världen") }
        val req = p.controller.request(cmd("files.read", JSONObject().put("path", f.path).put("offset", 4).put("length", 100)))
        val result = p.controller.open(req, p.app.gateway.handle(req)).getJSONObject("result")
        assertEquals("världen", String(Base64.getDecoder().decode(result.getString("data"))))
        assertEquals(f.length() - 4, result.getLong("length"))
        assertTrue(result.getBoolean("eof"))

        val missing = p.controller.request(cmd("files.read", JSONObject().put("path", "/saknas/inte.txt")))
        val out = p.app.gateway.handle(missing)
        assertEquals(404, out.status)
        assertEquals("not_found", p.controller.open(missing, out).getJSONObject("error").getString("code"))
    }
}
