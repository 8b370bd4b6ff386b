/*
 * Stores the saved console list as a JSON array string in private SharedPreferences, along with
 * the last-used URL under a separate key. add and remove rewrite the whole list, treating the URL
 * as the identity of an entry. normalize cleans up user-typed addresses before they are stored.
 */
package dev.agentproxy.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persists saved consoles and remembers the last one. */
class ServerStore(context: Context) {
    private val preferences = context.getSharedPreferences("servers", Context.MODE_PRIVATE)

    fun all(): List<Server> {
        // Each element must have string "name" and "url" fields, or getString throws.
        val json = JSONArray(preferences.getString(SERVERS, "[]"))
        return (0 until json.length()).map {
            json.getJSONObject(it).run { Server(getString("name"), getString("url")) }
        }
    }

    fun add(server: Server) {
        // Any entry with the same URL is replaced, and the new one moves to the end of the list.
        save(all().filterNot { it.url == server.url } + server)
    }

    fun remove(server: Server) {
        save(all().filterNot { it.url == server.url })
        // Clears the remembered console if it was the one removed.
        if (last == server.url) last = null
    }

    var last: String?
        get() = preferences.getString(LAST, null)
        set(value) = preferences.edit().putString(LAST, value).apply()

    private fun save(servers: List<Server>) {
        val json = JSONArray()
        servers.forEach { json.put(JSONObject().put("name", it.name).put("url", it.url)) }
        preferences.edit().putString(SERVERS, json.toString()).apply()
    }

    companion object {
        fun normalize(input: String): String {
            var url = input.trim().trimEnd('/')
            if ("://" !in url) url = "http://$url"
            return url
        }

        private const val SERVERS = "servers"
        private const val LAST = "last"
    }
}
