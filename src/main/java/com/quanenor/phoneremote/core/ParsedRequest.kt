/*
 * Holds a parsed command together with its request id, which may be null.
 */
package com.quanenor.phoneremote.core

data class ParsedRequest(
    val id: String?,
    val command: Command
)
