/*
 * Builds JSON reply strings holding an ok flag and the request id only when one is given. Success
 * replies add a result, written as JSON null when absent. Error replies add an object with a code
 * and a message.
 */
package com.quanenor.phoneremote.core

import org.json.JSONException
import org.json.JSONObject

object Responses {
    @Throws(JSONException::class)
    fun ok(id: String?, result: Any?): String {
        val o = JSONObject()
        o.put("ok", true)
        if (id != null) o.put("id", id)
        o.put("result", result ?: JSONObject.NULL)
        return o.toString()
    }

    fun error(id: String?, code: String, message: String): String {
        val o = JSONObject()
        o.put("ok", false)
        if (id != null) o.put("id", id)
        o.put("error", JSONObject().put("code", code).put("message", message))
        return o.toString()
    }
}
