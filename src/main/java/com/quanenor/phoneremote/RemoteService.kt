package com.quanenor.phoneremote

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.quanenor.phoneremote.core.Inbound
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Foreground service that takes commands over the local server and the relay and hands them to
 *  the gateway. Each start reads the settings again, so a start after a change applies it. */
class RemoteService : Service() {
    private val app get() = application as RemoteApp
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var local: LocalServer? = null
    private var relay: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val n = Notification.Builder(this, RemoteApp.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, n)
        app.serviceRunning.value = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopTransports()
        val prefs = app.prefs
        if (prefs.localEnabled) {
            local = try {
                LocalServer(prefs.localPort).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
                    .also { app.localStatus.value = "Lyssnar på port ${prefs.localPort}" }
            } catch (e: IOException) {
                app.localStatus.value = "Fel: ${e.message}"
                null
            }
        }
        val device = prefs.deviceId
        if (device != null) {
            val base = "${prefs.relayUrl}/v2/devices/$device"
            relay = scope.launch { pollRelay(base) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopTransports()
        scope.cancel()
        app.serviceRunning.value = false
        super.onDestroy()
    }

    private fun stopTransports() {
        local?.stop()
        local = null
        relay?.cancel()
        relay = null
        app.localStatus.value = "Av"
        app.relayStatus.value = "Av"
    }

    /** Device side of the relay: long-poll `next`, run the request, post the reply back. */
    private suspend fun pollRelay(base: String) {
        while (true) {
            try {
                val (status, text) = http("GET", "$base/next", null)
                currentCoroutineContext().ensureActive()
                app.relayStatus.value = "Ansluten"
                if (status != 200) continue
                val o = JSONObject(text)
                val out = app.gateway.handle(
                    Inbound("relä", "relay", o.optString("ts", null), o.optString("nonce", null), o.optString("sig", null), o.getString("body")),
                )
                val reply = JSONObject().put("status", out.status).put("body", out.body).put("sig", out.signature)
                http("POST", "$base/reply/${o.getString("rid")}", reply.toString())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                app.relayStatus.value = "Fel: ${e.message ?: e.javaClass.simpleName}"
                delay(RETRY_MILLIS)
            }
        }
    }

    private fun http(method: String, url: String, body: String?): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 90_000
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            if (c.responseCode >= 400) throw IOException("reläet svarade ${c.responseCode}")
            return c.responseCode to c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /** `POST /cmd` with the X-PR2 headers; the reply carries the gateway's status and signature. */
    private inner class LocalServer(port: Int) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            if (session.method != Method.POST || session.uri != "/cmd")
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
            val h = session.headers
            val body = ByteArray(h["content-length"]?.toIntOrNull() ?: 0)
            DataInputStream(session.inputStream).readFully(body)
            val out = runBlocking {
                app.gateway.handle(
                    Inbound("lokal", session.remoteIpAddress, h["x-pr2-timestamp"], h["x-pr2-nonce"], h["x-pr2-signature"], String(body, Charsets.UTF_8)),
                )
            }
            // Any status the gateway gives, as it is: the reply's signature covers it.
            val status = object : Response.IStatus {
                override fun getDescription() = "${out.status} PR2"
                override fun getRequestStatus() = out.status
            }
            return newFixedLengthResponse(status, "application/json", out.body)
                .apply { out.signature?.let { addHeader("X-PR2-Signature", it) } }
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val RETRY_MILLIS = 5_000L
    }
}
