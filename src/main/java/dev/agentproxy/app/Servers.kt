/*
 * Probes a server over HTTP. `check` classifies it from `/health` and `/api/auth/status`, and
 * `authIssuer` reads the sign-in issuer and allowed redirect addresses from the same status
 * endpoint. Both go through `get`, which makes a single non-redirecting request with short
 * timeouts and always returns a JSON object.
 */
package dev.agentproxy.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Asks `url` for its health report and whether it requires signing in. */
fun check(url: String): Check = try {
    val (status, body) = get("$url/health")
    when {
        // A non-200 response, or a JSON body without `proxy_instance_id`, means something answered
        // but is not this kind of server.
        status != 200 || !body.has("proxy_instance_id") -> Check.NotAServer(status)
        else -> Check.Online(
            signIn = get("$url/api/auth/status").second.optBoolean("required", false),
            version = body.optString("version").ifEmpty { null },
        )
    }
} catch (e: Exception) {
    // Any failure, including the second auth-status request inside `Online`, makes the whole
    // result `Unreachable`.
    Check.Unreachable(e.message ?: e.javaClass.simpleName)
}

/** What `url` declares about itself. Null when it is unknown or unsafe to treat as known. */
@Throws(IOException::class)
fun authIssuer(url: String): SignIn? {
    val (status, body) = get("$url/api/auth/status")
    if (status != 200) return null

    val issuer = body.optString("issuer")
    val localServer = isLocalHttpAddress(url)
    // Each redirect address must pass the same `isAllowedAuthAddress` test; the server URL itself
    // is always placed first in the returned list.
    if (!isAllowedAuthAddress(issuer, localServer)) return null

    val api = body.optJSONArray("redirect_uris")
    val addresses = (0 until (api?.length() ?: 0)).mapNotNull { i ->
        api?.optString(i)?.takeIf { isAllowedAuthAddress(it, localServer) }
    }
    return SignIn(issuer, listOf(url) + addresses)
}

@Throws(IOException::class)
private fun get(url: String): Pair<Int, JSONObject> {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Redirects are returned as-is, so a 3xx on `/health` counts as `NotAServer` in `check` rather
    // than being followed.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 4000
    connection.readTimeout = 4000
    return try {
        val status = connection.responseCode
        // Error responses are read from `errorStream`, which can be null; that case becomes an
        // empty body.
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        // Bodies that are not JSON objects become an empty object, so callers' `has`/`opt*`
        // lookups fall back to their defaults instead of throwing.
        status to (runCatching { JSONObject(body) }.getOrNull() ?: JSONObject())
    } finally {
        connection.disconnect()
    }
}
