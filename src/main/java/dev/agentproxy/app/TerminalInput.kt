/*
 * Sends one JSON message to a session's terminal over a WebSocket and turns the result into null
 * or a reason for a human. send runs attempt, and only when attempt returns the SIGN_IN marker
 * does it call renewSignIn and run attempt once more. Each attempt opens its own socket with the
 * WebView cookie and writes the message on open. It then waits, for at most 20 seconds, on a latch
 * that the first settling callback releases, and closes the socket. The outcome variable is shared
 * between OkHttp's listener callbacks and the waiting caller.
 */
package dev.agentproxy.app

import android.net.Uri
import android.webkit.CookieManager

import java.net.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Types into a session's terminal over the same `/api/terminals/<id>/view` socket the dashboard
 * opens, carrying the phone's cookie for the server.
 */
object TerminalInput {
    /** Both mean "sign in and try again", and the caller handles one path for them. */
    private const val CLOSE_UNAUTHORIZED = 4401
    private const val CLOSE_EXPIRED = 4410

    /** Marks an outcome that needs a fresh sign-in; the leading NUL keeps it apart from any reason. */
    private const val SIGN_IN = "\u0000sign-in"

    /** Own client: short timeouts, no redirects. */
    private val client = OkHttpClient.Builder()
        /** Sockets never ride the proxy. */
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Type [message] into [sessionId]. Returns null once it is written, or a reason for the human.
     *
     * When the sign-in is what failed, it is renewed and the write is tried exactly once more.
     */
    fun send(server: Server, sessionId: String, message: JSONObject): String? {
        val api = apiBase(server)
        val result = attempt(api, sessionId, message)
        if (result != SIGN_IN) return result
        if (!renewSignIn(api)) return "Sign in on the phone while parked."
        // A second SIGN_IN becomes the human message, so the marker never leaves send.
        return attempt(api, sessionId, message).let { if (it == SIGN_IN) "Sign in on the phone while parked." else it }
    }

    /**
     * One session: open the socket, write, close. Returns null once the write went through, a reason
     * for the human, or [SIGN_IN] when the identity is what needs renewing.
     */
    private fun attempt(api: String, sessionId: String, message: JSONObject): String? {
        val http = "$api/api/terminals/${Uri.encode(sessionId)}/view"

        val request = Request.Builder()
            .url(http.replaceFirst("http", "ws"))
            .apply { CookieManager.getInstance().getCookie(http)?.let { header("Cookie", it) } }
            .build()

        // This value stays if no callback settles within the wait, so a silent server reads as no
        // answer.
        var outcome: String? = "The agent's terminal didn't answer."
        val done = CountDownLatch(1)

        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!webSocket.send(message.toString())) {
                    outcome = "Couldn't send to the agent."
                    done.countDown()
                    return
                }
                outcome = null
                // Waiting on another thread keeps the listener thread free to deliver an error
                // frame or a close during the 2.5 seconds.
                Thread {
                    /** Give the daemon its moment to refuse the write before leaving. */
                    try { Thread.sleep(2500) } catch (_: InterruptedException) {}
                    done.countDown()
                }.start()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                /** Only a refusal matters. */
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (frame.optString("type") == "error") {
                    outcome = frame.optString("message").ifBlank { "The agent didn't take it." }.take(200)
                    done.countDown()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                /** An ordinary close after a successful write is not an error. */
                if (outcome == null && code < 4000) return
                outcome = when (code) {
                    CLOSE_UNAUTHORIZED, CLOSE_EXPIRED -> SIGN_IN
                    4403 -> "You can watch this session but not type into it."
                    4404 -> "This session has no shared terminal."
                    else -> outcome ?: reason.ifBlank { "The connection closed." }
                }
                done.countDown()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure after the write leaves the null success in place; only a non-null
                // outcome is replaced.
                if (outcome != null) {
                    outcome = if (response?.code() == 401 || response?.code() == 403) SIGN_IN
                              else "Couldn't reach the server."
                }
                done.countDown()
            }
        })

        // The timed-out flag is ignored; whatever outcome holds at that point is returned.
        done.await(20, TimeUnit.SECONDS)
        socket.close(1000, null)
        return outcome
    }
}
