package dev.agentproxy.app

import org.json.JSONObject

internal data class Waiting(
    val sessionId: String,
    val agent: String,
    val machine: String,
    val project: String,
    val kind: String,
    val question: String,
    val since: String,
    val canReply: Boolean,
) {
    val key get() = "$sessionId@$since@$kind"

    companion object {
        fun parse(body: String): List<Waiting> {
            val rows = JSONObject(body).optJSONArray("terminals") ?: return emptyList()
            return (0 until rows.length()).mapNotNull { index ->
                val row = rows.optJSONObject(index) ?: return@mapNotNull null
                val attention = row.optJSONObject("attention") ?: return@mapNotNull null
                if (!row.isNull("ended_at") || !row.isNull("session_ended_at")) return@mapNotNull null
                val sessionId = row.text("session_id").takeIf(String::isNotBlank)?.take(200)
                    ?: return@mapNotNull null
                val agent = row.text("agent_name").ifBlank { row.text("agent") }.ifBlank { "Agent" }.take(80)
                val machine = row.text("machine_name").take(80)
                val project = row.text("project")
                    .trimEnd('/', '\\')
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                    .take(80)
                val kind = if (attention.text("kind") == "question") "question" else "idle"
                val question = attention.text("question").take(300)
                val since = attention.text("since")
                val control = row.optJSONObject("you")?.optBoolean("control") == true
                Waiting(sessionId, agent, machine, project, kind, question, since, control)
            }.sortedByDescending { it.kind == "question" }
        }

        fun input(reply: String): JSONObject {
            val value = reply.trim().lowercase()
                .trimEnd()
                .removePrefix("option ")
                .removePrefix("number ")
            val number = value.toIntOrNull()?.takeIf { it in 1..9 }
                ?: listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")
                    .indexOf(value).takeIf { it in 1..9 }
            return JSONObject().put("type", "input")
                .apply {
                    if (number != null) put("keys", number.toString())
                    else put("text", reply.trim()).put("enter", true)
                }
        }

        private fun JSONObject.text(name: String) =
            if (isNull(name)) "" else optString(name).filterNot(Character::isISOControl)
    }
}
