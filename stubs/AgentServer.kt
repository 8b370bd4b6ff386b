/*
 * Stand-in for the agent server the app talks to, for tests and local runs; it is not that server.
 * It keeps agent sessions in memory and serves only what the app calls: /health, /api/auth/status,
 * /api/auth/login, /api/auth/refresh, /api/sessions, /api/terminals, the terminal view WebSocket at
 * /api/terminals/<id>/view (replays the output, takes typed input) and a plain /terminals page.
 * With sign-in on, /api needs the session cookie that /api/auth/login hands out.
 */
package dev.agentproxy.stub

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class AgentServer(private val signIn: Boolean = false, private val version: String = "2.1.70+ci.20261201153800.g8b8e3ed") {
    /** One agent session and its terminal. [attention] is null while it works, else its question ("" when idle). */
    class Session(val id: String, val client: String, val project: String, @Volatile var attention: String?) {
        val started: String = Instant.now().toString()
        @Volatile var since: String = started
        @Volatile var requests = 0
        val typed = CopyOnWriteArrayList<String>()
        val output = StringBuilder()
        val viewers = CopyOnWriteArrayList<WebSocket>()

        /** Types into the terminal: the agent takes it as an answer and goes back to work. */
        fun type(text: String) {
            typed += text
            val echo = ByteString.encodeUtf8("$text\r\n")
            synchronized(output) { output.append(echo.utf8()) }
            attention = null
            requests++
            since = Instant.now().toString()
            viewers.forEach { it.send(echo) }
        }

        /** The agent writes to its terminal and waits on [question]. */
        fun ask(question: String) {
            synchronized(output) { output.append(question).append("\r\n") }
            attention = question
            since = Instant.now().toString()
            viewers.forEach { it.send(ByteString.encodeUtf8(question + "\r\n")) }
        }
    }

    val sessions = CopyOnWriteArrayList<Session>()
    private val instance = UUID.randomUUID().toString()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
    }

    val url get() = "http://localhost:${server.port}"

    fun start(port: Int = 0): AgentServer = apply { server.start(port) }

    fun shutdown() = server.shutdown()

    fun add(client: String, project: String, question: String? = null) =
        Session(UUID.randomUUID().toString(), client, project, null).also {
            sessions += it
            if (question != null) it.ask(question)
        }

    /** Drops every session cookie, as a server restart or expiry would. */
    fun expire() = tokens.clear()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?')
        val cookies = request.getHeader("Cookie").orEmpty().split(';')
            .associate { it.trim().substringBefore('=') to it.trim().substringAfter('=') }
        val origin = "http://" + request.getHeader("Host")
        val signedIn = cookies["ai_proxy_session"].orEmpty() in tokens
        return when {
            path == "/health" -> json(JSONObject().put("proxy_instance_id", instance).put("version", version))
            path == "/api/auth/status" -> json(JSONObject().put("required", signIn).put("issuer", origin)
                .put("redirect_uris", JSONArray().put(origin)))
            path == "/api/auth/login" -> issue(MockResponse().setResponseCode(302).setHeader("Location", "/terminals"))
            path == "/api/auth/refresh" && request.method == "POST" ->
                if (cookies["mesh_refresh"].orEmpty() in refreshTokens) issue(json(JSONObject())) else status(401)
            path.startsWith("/api/") && signIn && !signedIn -> status(401)
            path == "/api/sessions" -> json(JSONArray(sessions.map(::describe)))
            path == "/api/terminals" -> json(JSONObject().put("terminals", JSONArray(sessions.map(::terminal))))
            path.startsWith("/api/terminals/") && path.endsWith("/view") ->
                view(sessions.firstOrNull { it.id == path.removePrefix("/api/terminals/").removeSuffix("/view") })
            path.startsWith("/terminals") -> page(signIn && !signedIn)
            else -> status(404)
        }
    }

    private fun describe(session: Session) = JSONObject()
        .put("session_id", session.id)
        .put("client", session.client)
        .put("project", session.project)
        .put("request_count", session.requests)
        .put("started_at", session.started)
        .put("last_activity_at", session.since)

    private fun terminal(session: Session) = JSONObject()
        .put("session_id", session.id)
        .put("agent_name", session.client)
        .put("machine_name", "stub")
        .put("project", session.project)
        .put("you", JSONObject().put("control", true))
        .apply {
            session.attention?.let { question ->
                put("attention", JSONObject().put("kind", if (question.isBlank()) "idle" else "question")
                    .put("question", question).put("since", session.since))
            }
        }

    private fun view(session: Session?) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (session == null) {
                webSocket.close(4404, "No such terminal")
                return
            }
            session.viewers += webSocket
            webSocket.send(JSONObject().put("type", "state").put("cols", 80).put("rows", 24).toString())
            webSocket.send(JSONObject().put("type", "replay").toString())
            webSocket.send(ByteString.encodeUtf8(synchronized(session.output) { session.output.toString() }))
            webSocket.send(JSONObject().put("type", "replayed").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull()
            if (session == null || message?.optString("type") != "input") {
                webSocket.send(JSONObject().put("type", "error").put("message", "Only input is taken.").toString())
                return
            }
            session.type(if (message.has("keys")) message.getString("keys") else message.optString("text"))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            session?.viewers?.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            session?.viewers?.remove(webSocket)
        }
    })

    /** The console page: each terminal's output, or a sign-in link. */
    private fun page(signedOut: Boolean) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody(if (signedOut) "<a href=\"/api/auth/login\">Sign in</a>" else sessions.joinToString("", "<h1>Terminals</h1>") {
            val text = synchronized(it.output) { it.output.toString() }
            "<h2>${escape(it.client)} · ${escape(it.project)}</h2><pre>${escape(text)}</pre>"
        })

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun issue(response: MockResponse): MockResponse {
        val token = UUID.randomUUID().toString().also(tokens::add)
        val refresh = UUID.randomUUID().toString().also(refreshTokens::add)
        return response.addHeader("Set-Cookie", "ai_proxy_session=$token; Path=/")
            .addHeader("Set-Cookie", "mesh_refresh=$refresh; Path=/api/auth")
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}

/** Serves on the port in the first argument (8080 by default); "--sign-in" asks for sign-in, and each
 * "client:project:question" argument starts a session waiting on that question. */
fun main(args: Array<String>) {
    val server = AgentServer(signIn = "--sign-in" in args)
    args.filter { ':' in it }.forEach {
        val (client, project, question) = (it.split(':', limit = 3) + "").take(3)
        server.add(client, project, question)
    }
    server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Agent server stand-in at ${server.url}")
}
