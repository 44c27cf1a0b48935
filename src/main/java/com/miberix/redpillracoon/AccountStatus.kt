package com.miberix.redpillracoon

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import com.miberix.redpillracoon.core.Core
import org.json.JSONObject

/**
 * Read-only account status lookup against the RPR server.
 *
 * The server reports the status of a username, which lets us show the user a
 * helpful message instead of a generic "Already Exists" or an opaque auth failure.
 */
object AccountStatus {

    const val PendingMessage =
        "This account is waiting for RiverOtter to approve you. You cannot sign in until then."
    const val RejectedMessage =
        "This request was not approved."
    const val PendingOrBadCreds =
        "Couldn’t sign in. If you just requested an account, wait until RiverOtter " +
        "approves you. Otherwise check the username and password."

    /**
     * Returns the `status` field of the server's reply, or "" on a non-200 reply
     * or an error while reading the response.
     *
     * Synchronous – call from a background thread.
     */
    fun lookup(username: String): String {
        val base = Core.accountStatusURL().trim().trimEnd('/')
        if (base.isEmpty()) return ""
        // Only the part before '@' is sent, trimmed and lowercased, so "Alice@host" is looked up
        // as "alice". A blank result skips the request.
        val user = username.substringBefore('@').trim().lowercase()
        if (user.isEmpty()) return ""
        val url = URL("$base/api/status?username=${URLEncoder.encode(user, "UTF-8")}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 4_000
            requestMethod = "GET"
        }
        return try {
            val code = conn.responseCode
            // Error replies are read from errorStream, which can be null; the body is then empty.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()
                ?.readText()
                .orEmpty()
            // Only exactly 200 is parsed. Other 2xx codes also return "".
            if (code != 200) return ""
            JSONObject(body).optString("status")
        } catch (_: Exception) {
            ""
        } finally {
            // Runs on every path, including the early return for non-200 replies.
            conn.disconnect()
        }
    }
}
