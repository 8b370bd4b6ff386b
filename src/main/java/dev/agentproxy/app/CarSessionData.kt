package dev.agentproxy.app

import org.json.JSONArray
import org.json.JSONObject

data class CarSessionData(
    val id: String,
    val client: String,
    val project: String,
    val model: String,
    val ended: Boolean,
    val failed: Boolean,
    val requests: Int,
    val activity: String,
) {
    companion object {
        fun parse(body: String): List<CarSessionData> {
            val values = JSONArray(body)
            return (0 until values.length()).map { index ->
                val value = values.getJSONObject(index)
                val ended = !value.isNull("ended_at")
                CarSessionData(
                    text(value, "session_id").take(200),
                    text(value, "client").take(160).ifBlank { "Agent" },
                    text(value, "project").trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\').take(160),
                    text(value, "model").take(160),
                    ended,
                    ended && !value.isNull("exit_status") && value.getInt("exit_status") != 0,
                    value.getInt("request_count").coerceAtLeast(0),
                    text(value, "last_activity_at").ifBlank { text(value, "started_at") },
                )
            }.sortedWith(compareBy<CarSessionData> { it.ended }.thenByDescending { it.activity })
        }

        private fun text(item: JSONObject, key: String) = if (item.isNull(key)) "" else item.getString(key).filterNot(Char::isISOControl)
    }
}
