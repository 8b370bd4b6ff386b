package dev.agentproxy.app

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import java.net.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

internal class TerminalWatcher(
    private val server: Server,
    private val sessionId: String,
    private val changed: (State) -> Unit,
) {
    sealed class State {
        object Connecting : State()
        object Updated : State()
        data class Problem(val message: Int) : State()
    }

    val screen = TerminalScreen(80, 24)
    @Volatile private var socket: WebSocket? = null
    private val worker = Executors.newSingleThreadExecutor()
    private var failures = 0
    @Volatile private var active = true

    fun start() {
        changed(State.Connecting)
        worker.execute { connect() }
    }

    fun stop() {
        active = false
        socket?.close(1000, null)
        socket = null
        worker.shutdownNow()
    }

    private fun connect() {
        if (!active) return
        val api = apiBase(server)
        val endpoint = api + "/api/terminals/" + Uri.encode(sessionId) + "/view"
        val request = Request.Builder()
            .url(endpoint.replaceFirst("http", "ws", false))
            .apply { CookieManager.getInstance().getCookie(endpoint)?.let { header("Cookie", it) } }
            .build()
        // A stop() that ran meanwhile has missed this socket, so it is closed here.
        socket = client.newWebSocket(request, Listener(api)).also { if (!active) it.close(1000, null) }
    }

    private fun retry(delaySeconds: Long, renew: String? = null) {
        if (!active) return
        failures++
        try {
            worker.execute {
                if (renew != null && !renewSignIn(renew)) {
                    changed(State.Problem(R.string.car_sign_in))
                    return@execute
                }
                try { Thread.sleep(TimeUnit.SECONDS.toMillis(delaySeconds * failures.coerceAtMost(6))) }
                catch (_: InterruptedException) { return@execute }
                connect()
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    private inner class Listener(private val api: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!active) return
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            val payload = message.optJSONObject("terminal") ?: message
            synchronized(screen) {
                when (message.optString("type")) {
                    "replay" -> {
                        if (!message.optBoolean("resumed")) screen.feed(RESET)
                    }
                    "resize", "state" -> {
                        if (payload.has("cols") && payload.has("rows")) {
                            screen.resize(payload.optInt("cols"), payload.optInt("rows"))
                        }
                    }
                    else -> Unit
                }
            }
            if (message.optString("type") == "replayed") {
                failures = 0
                changed(State.Updated)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!active) return
            synchronized(screen) { screen.feed(bytes.toByteArray()) }
            changed(State.Updated)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(code)
        }

        override fun onFailure(webSocket: WebSocket, failure: Throwable, response: Response?) {
            Log.w("CarTerminal", "Terminal view failed (${response?.code()})", failure)
            if (!active) return
            if (response?.code() == 401 || response?.code() == 403) retry(1, api)
            else {
                changed(State.Problem(R.string.car_terminal_reconnecting))
                retry(3)
            }
        }

        private fun closed(code: Int) {
            if (!active) return
            when (code) {
                CLOSE_UNAUTHORIZED, CLOSE_EXPIRED -> retry(1, api)
                CLOSE_NOT_FOUND -> changed(State.Problem(R.string.car_terminal_none))
                CLOSE_FORBIDDEN -> changed(State.Problem(R.string.car_terminal_none))
                else -> retry(2)
            }
        }
    }

    private companion object {
        const val CLOSE_UNAUTHORIZED = 4401
        const val CLOSE_FORBIDDEN = 4403
        const val CLOSE_NOT_FOUND = 4404
        const val CLOSE_EXPIRED = 4410
        val RESET = "\u001bc".toByteArray()
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
}
