/*
 * Robolectric tests of the remote service's lifecycle on a paired app. Starting the service makes
 * signed commands reach the gateway both through its local HTTP port and through a relay's long
 * poll, and destroying it turns both transports off, after which the gateway answers 503. A relay
 * that cannot be reached shows up as an error status. A boot broadcast starts the service only
 * when both boot start and remote control are enabled.
 */
package com.quanenor.phoneremote

import android.content.Intent
import com.quanenor.phoneremote.stubs.FakeRelay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {
    /**
     * A command that reads data but changes nothing; with no arguments its reply reports offset 0.
     */
    private val stats = JSONObject().put("cmd", "list_app_stats")

    /**
     * Polls every 20 ms and fails with "timed out" after 10 seconds; it is needed for state that
     * changes asynchronously, such as the relay status.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun commandsArriveOverLocalServerAndRelayWhileTheServiceRuns() = FakeRelay().use { relay ->
        val p = Paired(relay.url)
        // Binds port 0 to learn a free port number, then closes the socket so that the service's
        // local server can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        p.app.prefs.localEnabled = true
        p.app.prefs.localPort = port
        val service = Robolectric.buildService(RemoteService::class.java).create().startCommand(0, 1)
        assertTrue(p.app.serviceRunning.value)
        assertEquals("Lyssnar på port $port", p.app.localStatus.value)

        val (status, reply) = p.controller.send("http://127.0.0.1:$port/cmd", stats)
        assertEquals(200, status)
        assertEquals(0, reply.getJSONObject("result").getInt("offset"))
        // The relay path names the device id learned during pairing, so a 200 with ok only comes
        // back when the service is long-polling the relay and answers it.
        val (relayed, relayReply) = p.controller.send("${relay.url}/v2/devices/${p.controller.deviceId}/cmd", stats)
        assertEquals(200 to true, relayed to relayReply.getBoolean("ok"))
        assertEquals("Ansluten", p.app.relayStatus.value)
        // The local command was sent first, so the log lists the newer relay entry ahead of it.
        assertEquals(listOf("relä", "lokal"), p.app.log.value.map { it.transport })

        service.destroy()
        assertEquals(false, p.app.serviceRunning.value)
        assertEquals("Av" to "Av", p.app.localStatus.value to p.app.relayStatus.value)
        // The gateway still gets a validly signed request after destroy and answers 503, so
        // stopping the service disables command handling without unpairing.
        assertEquals(503, runBlocking { p.app.gateway.handle(p.controller.request(stats)) }.status)
    }

    @Test
    fun unreachableRelayShowsTheError() {
        // Closing the relay before use leaves a URL that nothing listens on.
        val gone = FakeRelay().apply { close() }
        val p = Paired(gone.url)
        val service = Robolectric.buildService(RemoteService::class.java).create().startCommand(0, 1)
        // The error status is set asynchronously, so the test polls for it instead of asserting at
        // once.
        waitFor { p.app.relayStatus.value.startsWith("Fel: ") }
        service.destroy()
    }

    @Test
    fun bootStartsTheServiceOnlyWhenBootStartAndRemoteAreOn() {
        val p = Paired()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(p.app, boot)
        // nextStartedService removes the intent it returns, so each check sees only what the
        // latest onReceive started.
        assertNull(shadowOf(p.app).nextStartedService)
        p.app.prefs.bootStart = true
        BootReceiver().onReceive(p.app, boot)
        assertEquals(RemoteService::class.java.name, shadowOf(p.app).nextStartedService.component!!.className)
        // Turning remote control off blocks the boot start even though bootStart is still on.
        p.app.prefs.remoteEnabled = false
        BootReceiver().onReceive(p.app, boot)
        assertNull(shadowOf(p.app).nextStartedService)
    }
}
