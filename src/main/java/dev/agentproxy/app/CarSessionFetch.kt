package dev.agentproxy.app

import android.util.Log
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException

/** Cached API origin per server URL. */
private val apiBases = ConcurrentHashMap<String, String>()

private fun sessionsUrl(api: String) = "$api/api/sessions"

private fun refreshUrl(api: String) = "$api/api/auth/refresh"

/** API origin for a server, discovered from its sign-in issuer when the proxy API lives elsewhere. */
fun apiBase(server: Server): String {
    apiBases[server.url]?.let { cached ->
        // A cached origin is only reused while it still holds a sign-in.
        if (hasSignIn(cached)) return cached
    }
    // A sign-in already present for the server origin short-circuits discovery.
    if (hasSignIn(server.url)) {
        apiBases[server.url] = server.url
        return server.url
    }
    // Discovery is best-effort: an unknown issuer or bad API entries fall back
    // to the server origin.
    val base = runCatching { authIssuer(server.url)?.apis }
        .getOrNull()
        .orEmpty()
        .mapNotNull { runCatching { URL(it) }.getOrNull() }
        .map { URL(it.protocol, it.host, it.port, "").toString().trimEnd('/') }
        .distinct()
        .firstOrNull { it != server.url && hasSignIn(it) }
        ?: return server.url
    apiBases[server.url] = base
    return base
}

/**
 * True when the WebView cookie jar holds a cookie for this origin's sessions
 * endpoint or its refresh endpoint.
 */
private fun hasSignIn(origin: String): Boolean {
    val cookies = CookieManager.getInstance()
    return !cookies.getCookie(sessionsUrl(origin)).isNullOrEmpty() ||
        !cookies.getCookie(refreshUrl(origin)).isNullOrEmpty()
}

/**
 * Fetches the session list from the server's API origin, renewing the sign-in
 * once when the request is rejected.
 *
 * Must be called from a background thread: blocking, network IO.
 */
fun fetchSessions(server: Server): SessionFetch {
    return try {
        val api = apiBase(server)
        getSessions(api) ?: if (renewSignIn(api)) {
            getSessions(api) ?: SessionFetch.Failed(R.string.car_sign_in)
        } else {
            SessionFetch.Failed(R.string.car_sign_in)
        }
    } catch (exception: IOException) {
        Log.w("CarSessions", "Session request failed", exception)
        SessionFetch.Failed(R.string.car_failed)
    } catch (exception: JSONException) {
        Log.w("CarSessions", "Invalid session response", exception)
        SessionFetch.Failed(R.string.car_bad_response)
    }
}

/**
 * Signed-in GET of an arbitrary proxy API path on a server's discovered API
 * origin, with the same renew-once policy as [fetchSessions]. Returns the
 * resolved origin too, so callers can build follow-up requests against the
 * same origin. Blocking: background thread only.
 */
@Throws(IOException::class)
fun getSignedIn(server: Server, path: String): Pair<String, String>? {
    val api = apiBase(server)
    val first = getBody(api + path)
    if (first != null) return api to first
    if (!renewSignIn(api)) return null
    return getBody(api + path)?.let { api to it }
}

private fun getBody(url: String): String? {
    val connection = open(url)
    try {
        connection.setRequestProperty("Accept", "application/json")
        return when (val status = connection.responseCode) {
            200 -> connection.readBounded()
            401, 403 -> null
            else -> throw IOException("HTTP status $status")
        }
    } finally {
        connection.disconnect()
    }
}

private fun getSessions(api: String): SessionFetch? {
    val connection = open(sessionsUrl(api))
    try {
        connection.setRequestProperty("Accept", "application/json")
        return when (val status = connection.responseCode) {
            200 -> SessionFetch.Loaded(CarSessionData.parse(connection.readBounded()))
            401, 403 -> null
            else -> throw IOException("Session HTTP status $status")
        }
    } finally {
        connection.disconnect()
    }
}

/** Posts to the refresh endpoint and stores the returned cookies; true when the renewal was accepted. */
fun renewSignIn(api: String): Boolean {
    val url = refreshUrl(api)
    if (CookieManager.getInstance().getCookie(url).isNullOrEmpty()) return false
    val connection = open(url)
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{}".toByteArray()) }
        val status = connection.responseCode
        val cookies = CookieManager.getInstance()
        connection.headerFields.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value }
            .forEach { cookies.setCookie(url, it) }
        cookies.flush()
        return when (status) {
            200 -> true
            401, 403 -> false
            else -> throw IOException("Sign-in renewal HTTP status $status")
        }
    } finally {
        connection.disconnect()
    }
}

private fun open(url: String): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 4_000
    connection.readTimeout = 6_000
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
    return connection
}

private fun HttpURLConnection.readBounded(): String = inputStream.use { input ->
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (output.size() + read > 2_000_000) throw IOException("Session response too large")
        output.write(buffer, 0, read)
    }
    output.toString("UTF-8")
}
