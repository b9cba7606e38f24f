package com.quanenor.phoneremote.core

/** One log entry. */
data class LogEntry(
    val timeMillis: Long,
    val transport: String,
    val summary: String,
    val ok: Boolean,
    val detail: String
)
