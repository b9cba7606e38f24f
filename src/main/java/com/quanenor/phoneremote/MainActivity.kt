package com.quanenor.phoneremote

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.quanenor.phoneremote.core.Feature
import com.quanenor.phoneremote.core.PairingCodes
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** Pairing, settings, statuses and the command log. */
class MainActivity : Activity() {
    private val app get() = application as RemoteApp
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = app.prefs

        val pairingInfo = findViewById<TextView>(R.id.pairing_info)
        pairingInfo.text = pairingText()
        fun switch(id: Int, on: Boolean, set: (Boolean) -> Unit) = findViewById<Switch>(id).apply {
            isChecked = on
            setOnCheckedChangeListener { _, checked -> set(checked) }
        }
        val remote = switch(R.id.remote, prefs.remoteEnabled) { prefs.remoteEnabled = it; applyService() }
        switch(R.id.local, prefs.localEnabled) { prefs.localEnabled = it; applyService() }
        switch(R.id.boot, prefs.bootStart) { prefs.bootStart = it }
        val features = findViewById<LinearLayout>(R.id.features)
        for (f in Feature.entries) features.addView(Switch(this).apply {
            text = f.label
            isChecked = prefs.feature(f)
            setOnCheckedChangeListener { _, checked -> prefs.setFeature(f, checked) }
        })

        findViewById<Button>(R.id.pair).setOnClickListener {
            pairingInfo.text = try {
                prefs.pair(PairingCodes.parseController(findViewById<EditText>(R.id.code).text.toString()))
                // The relay follows the new device id.
                applyService()
                pairingText()
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
        }
        findViewById<Button>(R.id.unpair).setOnClickListener {
            prefs.unpair()
            // Unpairing switched remote off; the switch stops the service.
            remote.isChecked = false
            pairingInfo.text = pairingText()
        }

        val port = findViewById<EditText>(R.id.port).apply { setText(prefs.localPort.toString()) }
        val relayUrl = findViewById<EditText>(R.id.relay_url).apply { setText(prefs.relayUrl) }
        val settingsInfo = findViewById<TextView>(R.id.settings_info)
        findViewById<Button>(R.id.save).setOnClickListener {
            val p = port.text.toString().toIntOrNull()
            val url = relayUrl.text.toString().trim().trimEnd('/')
            settingsInfo.text = when {
                p == null || p !in 1..65535 -> getString(R.string.bad_port)
                !PairingCodes.isAllowedRelayUrl(url) -> getString(R.string.bad_relay)
                else -> {
                    prefs.localPort = p
                    prefs.relayUrl = url
                    applyService()
                    getString(R.string.saved)
                }
            }
        }

        val status = findViewById<TextView>(R.id.status)
        scope.launch {
            app.relayStatus.combine(app.localStatus) { relay, local -> getString(R.string.status, relay, local) }
                .collect { status.text = it }
        }
        val log = findViewById<TextView>(R.id.log)
        scope.launch {
            app.log.collect { entries ->
                log.text = entries.joinToString("\n") {
                    val time = DateFormat.format("yyyy-MM-dd HH:mm:ss", it.timeMillis)
                    "$time ${it.transport} ${if (it.ok) "OK" else "FEL"} ${it.summary} (${it.detail})"
                }
            }
        }
        findViewById<Button>(R.id.clear_log).setOnClickListener { app.clearLog() }
        // With remote on the service should run, also when Android stopped it since.
        applyService()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun pairingText(): String {
        val code = app.prefs.deviceCode() ?: return getString(R.string.not_paired)
        return getString(R.string.paired_info, app.prefs.sas, code)
    }

    /** Starts the service with remote on, which also makes a running one read the settings again; stops it with remote off. */
    private fun applyService() {
        val intent = Intent(this, RemoteService::class.java)
        if (app.prefs.remoteEnabled) startForegroundService(intent) else stopService(intent)
    }
}
