package com.quanenor.phoneremote.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Paging and response-budgeting for `list_app_stats`.
 *
 * The list is paged by count and byte-budgeted, so one response stays bounded however many
 * apps there are.
 *
 * The packing math is a pure function of the input list.
 */
object AppStatsPager {
    /** Apps returned per call when the caller names no limit. */
    const val DEFAULT_LIMIT = 40
    /** Hard ceiling on apps per call. */
    const val MAX_LIMIT = 80
    /** Default budget for the response, in UTF-8 bytes, including the envelope. */
    const val MAX_RESULT_BYTES = 40_000
    /** Largest offset accepted. */
    const val MAX_OFFSET = 10_000

    /** The usage window in days; recorded in the envelope. */
    const val WINDOW_DAYS = 90

    /** Bytes reserved for the envelope's own fields before the list is packed. */
    private const val ENVELOPE_OVERHEAD = 280

    /**
     * Returns the window `[offset, offset + limit)` of [all], byte-budgeted.
     *
     * `count` reports how many apps were actually included, so the next page starts at
     * `offset + count` and no app is skipped or repeated.
     *
     * [all] must already be in the caller's order.
     */
    fun pack(all: List<JSONObject>, offset: Int, limit: Int, maxBytes: Int = MAX_RESULT_BYTES): JSONObject {
        val total = all.size
        // An offset past the end gives an empty page with hasMore false rather than an error.
        val start = offset.coerceIn(0, total)
        // Floored at 1024 so a tiny maxBytes still returns data; the default 40,000 leaves 39,720
        // bytes for entries.
        val budget = (maxBytes - ENVELOPE_OVERHEAD).coerceAtLeast(1024)
        val packed = JSONArray()
        var used = 0
        for (entry in all.subList(start, total)) {
            if (packed.length() >= limit) break
            // Sizes are in UTF-8 bytes to match the budget. The first entry is kept even if
            // oversized, so paging still advances while limit is positive.
            val size = entry.toString().toByteArray(Charsets.UTF_8).size
            // Stop rather than skip: a skipped entry is an app the caller can never page to.
            if (packed.length() > 0 && used + size + 1 > budget) break
            packed.put(entry)
            // The extra byte covers the comma between array entries.
            used += size + 1
        }
        val count = packed.length()
        return JSONObject()
            .put("offset", start)
            .put("limit", limit)
            .put("count", count)
            .put("total", total)
            .put("hasMore", start + count < total)
            .put("windowDays", WINDOW_DAYS)
            .put("apps", packed)
    }
}
