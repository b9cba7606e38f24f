package com.quanenor.phoneremote.core

/** A parsed command; [logSummary] is the line shown in the command log. */
sealed class Command {
    abstract fun logSummary(): String

    data class ListAppStats(val offset: Int, val limit: Int) : Command() {
        override fun logSummary() = "Appstatistik (från $offset, högst $limit)"
    }

    data class FilesRead(val path: String, val offset: Long, val length: Int) : Command() {
        override fun logSummary() = "Läs fil $path (från byte $offset)"
    }
}
