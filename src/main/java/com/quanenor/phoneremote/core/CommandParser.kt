package com.quanenor.phoneremote.core

import org.json.JSONException
import org.json.JSONObject

/** Command plaintext `{"id": "<optional>", "cmd": "<name>", "args": {…}}` → [ParsedRequest]. */
object CommandParser {
    /** Largest block `files.read` returns, in bytes. */
    const val MAX_READ = 65_536

    fun parse(plaintext: String): ParsedRequest {
        val o = try {
            JSONObject(plaintext)
        } catch (e: JSONException) {
            throw CommandException("bad_request", "Command must be a JSON object")
        }
        val cmd = o.optString("cmd")
        if (cmd.isEmpty()) throw CommandException("bad_request", "Missing 'cmd'")
        val args = o.optJSONObject("args") ?: JSONObject()
        val command = when (cmd) {
            "list_app_stats" -> Command.ListAppStats(
                offset = number(args, "offset", 0, 0L..AppStatsPager.MAX_OFFSET).toInt(),
                limit = number(args, "limit", AppStatsPager.DEFAULT_LIMIT.toLong(), 1L..AppStatsPager.MAX_LIMIT).toInt(),
            )
            "files.read" -> {
                val path = args.optString("path")
                if (!path.startsWith("/")) throw CommandException("bad_args", "'path' must be an absolute path")
                Command.FilesRead(
                    path = path,
                    offset = number(args, "offset", 0, 0L..Long.MAX_VALUE),
                    length = number(args, "length", MAX_READ.toLong(), 1L..MAX_READ).toInt(),
                )
            }
            else -> throw CommandException("unknown_command", "Unknown command '$cmd'")
        }
        return ParsedRequest(o.optString("id").ifEmpty { null }, command)
    }

    /** A whole number in [range]; [default] when the argument is absent. */
    private fun number(args: JSONObject, name: String, default: Long, range: LongRange): Long {
        if (!args.has(name)) return default
        val v = args.get(name)
        if (v !is Number || v.toDouble() != v.toLong().toDouble() || v.toLong() !in range)
            throw CommandException("bad_args", "'$name' must be a whole number from ${range.first} to ${range.last}")
        return v.toLong()
    }
}
