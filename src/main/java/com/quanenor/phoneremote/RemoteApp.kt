/*
 * Builds the single Prefs, Actions and Gateway at process start and holds state flows for service
 * status and the command log. The Gateway gets closures that read prefs at call time, so pairing,
 * feature and enable changes apply without rebuilding it. Responses are signed with the device
 * key. The log is kept newest-first in memory, capped at MAX_LOG. It is written to a JSON-lines
 * file in oldest-first order and read back in onCreate.
 */
package com.quanenor.phoneremote

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.quanenor.phoneremote.actions.Actions
import com.quanenor.phoneremote.core.Authenticator
import com.quanenor.phoneremote.core.Gateway
import com.quanenor.phoneremote.core.LogEntry
import com.quanenor.phoneremote.core.RateLimiter
import com.quanenor.phoneremote.core.Crypto
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.io.File

class RemoteApp : Application() {

    lateinit var prefs: Prefs
        private set
    lateinit var gateway: Gateway
        private set
    lateinit var actions: Actions
        private set

    val serviceRunning = MutableStateFlow(false)
    val relayStatus = MutableStateFlow("Av")
    val localStatus = MutableStateFlow("Av")
    val log = MutableStateFlow<List<LogEntry>>(emptyList())

    private val logFile by lazy { File(filesDir, "commandlog.jsonl") }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so code reaching RemoteApp.instance finds it during startup.
        instance = this
        prefs = Prefs(this)
        actions = Actions(this)
        // Requests are only enabled while both the remote setting and serviceRunning are true.
        gateway = Gateway(
            auth = Authenticator({ prefs.pairing() }),
            responseSigner = { deviceId, nonce, status, body ->
                DeviceKey.sign(Crypto.responseCanonical(deviceId, nonce, status, body))
            },
            limiter = RateLimiter(capacity = 20.0, refillPerSecond = 1.0),
            enabled = { prefs.remoteEnabled && serviceRunning.value },
            featureEnabled = { prefs.feature(it) },
            log = { appendLog(it) },
        ) { actions.execute(it) }

        loadLog()
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        ch.description = getString(R.string.channel_desc)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
    }

    fun appendLog(e: LogEntry) {
        // Locking on the app keeps concurrent appends from losing entries between reading and
        // writing log.value.
        synchronized(this) {
            // The new entry goes first, so at 301 entries take drops the oldest.
            val next = (listOf(e) + log.value).take(MAX_LOG)
            log.value = next
            runCatching {
                // The whole file is rewritten in chronological order on each append. A write
                // failure is ignored, but the in-memory log is still updated.
                logFile.writeText(next.asReversed().joinToString("\n") {
                    JSONObject().put("t", it.timeMillis).put("tr", it.transport)
                        .put("s", it.summary).put("ok", it.ok).put("d", it.detail).toString()
                })
            }
        }
    }

    /**
     * Returns the result of deleting the file, which is false if there was none.
     */
    fun clearLog(): Boolean = synchronized(this) {
        log.value = emptyList()
        logFile.delete()
    }

    private fun loadLog() {
        runCatching {
            // This return leaves loadLog from inside the inline runCatching lambda.
            if (!logFile.exists()) return
            // One malformed line makes the whole load fail, and the log stays empty. Reversing
            // before take keeps the newest 300.
            log.value = logFile.readLines().filter { it.isNotBlank() }.map {
                val o = JSONObject(it)
                LogEntry(o.getLong("t"), o.getString("tr"), o.getString("s"), o.getBoolean("ok"), o.getString("d"))
            }.asReversed().take(MAX_LOG)
        }
    }

    companion object {
        const val CHANNEL_ID = "remote"
        const val MAX_LOG = 300
        lateinit var instance: RemoteApp
            private set
    }
}
