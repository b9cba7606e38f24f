package com.quanenor.phoneremote.core

/** A part of the phone that the user switches on for the controller; off until then. */
enum class Feature(val key: String, val label: String) {
    APP_STATS("app_stats", "Appstatistik"),
    FILES("files", "Filer");

    companion object {
        /** The feature that must be on for [command] to run. */
        fun required(command: Command): Feature? = when (command) {
            is Command.ListAppStats -> APP_STATS
            is Command.FilesRead -> FILES
        }
    }
}
