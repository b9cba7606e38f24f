package com.quanenor.phoneremote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts [RemoteService] after a reboot when the user asked for it and remote is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = (context.applicationContext as RemoteApp).prefs
        if (prefs.bootStart && prefs.remoteEnabled)
            context.startForegroundService(Intent(context, RemoteService::class.java))
    }
}
