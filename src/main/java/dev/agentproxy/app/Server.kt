/*
 * A saved server: the name it is shown under and the URL it is reached at. ServerStore treats the
 * URL as its identity.
 */
package dev.agentproxy.app

import android.net.Uri

data class Server(val name: String, val url: String) {
    /** The URL's host, or the whole URL when it has none, so it is never empty. */
    val host: String get() = Uri.parse(url).host ?: url

    /** Whether the server is reached over HTTPS rather than plain HTTP. */
    val encrypted: Boolean get() = url.startsWith("https://", ignoreCase = true)
}
