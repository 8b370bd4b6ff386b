/*
 * Posts conversation-style alerts for agent sessions that are waiting, and later replaces them
 * with a result message. Each alert carries a hidden mark-as-read action and, when the session
 * accepts replies, a reply action; both are broadcasts to CarReplyReceiver. A server URL and
 * session id always map to the same notification id, so post, result and the receiver's cancel all
 * act on one notification. channels must run before posting, because the builders name CHANNEL.
 * The handled set is shared with the receiver, which records the keys it acts on. start asks for a
 * foreground watch service and returns false when the OS refuses it.
 */
package dev.agentproxy.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import java.time.Instant
import java.util.Collections
import java.util.LinkedHashSet

object CarAlerts {

    const val CHANNEL = "car_agents"
    const val ACTION_REPLY = "dev.agentproxy.app.CAR_REPLY"
    const val ACTION_READ = "dev.agentproxy.app.CAR_READ"
    /** Keys already answered or dismissed. */
    val handled: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())
    /**
     * These extras carry the server URL, session id and waiting key in the broadcast intents;
     * CarReplyReceiver reads them back under the same names.
     */
    const val EXTRA_SERVER = "server"
    const val EXTRA_SESSION = "session"
    const val EXTRA_KEY = "key"
    /**
     * The key under which RemoteInput stores the typed reply; post and the receiver must use the
     * same value.
     */
    const val REPLY_KEY = "reply"
    const val WATCH_CHANNEL = "car_watch"
    const val WATCH_ID = 7301

    /**
     * The id is the hash of the string "url#session", so the same pair always gives the same id.
     * For example, url A with session s1 hashes "A#s1".
     */
    fun notificationId(server: Server, sessionId: String): Int =
        "${server.url}#$sessionId".hashCode()

    /**
     * Both channels are created on each call; creating a channel that already exists does not
     * reset its importance.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.car_alerts_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                WATCH_CHANNEL,
                context.getString(R.string.car_watch_channel),
                NotificationManager.IMPORTANCE_MIN,
            ),
        )
    }

    /**
     * Checks whether the app's notifications are on as a whole; post and result do nothing when
     * this is false.
     */
    fun enabled(context: Context) =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Start a foreground watch. Returns false when the OS declines it.
     */
    fun start(context: Context): Boolean = try {
        // The call throws IllegalStateException when the OS does not let the app start a
        // foreground service at that moment; the catch turns this into false.
        context.startForegroundService(
            Intent(context, CarAlertService::class.java),
        )
        true
    } catch (exception: IllegalStateException) {
        Log.i("CarAlerts", "Foreground watch not allowed; watching while the car app is bound", exception)
        false
    }

    /**
     * Builds and posts the alert for one waiting session, replacing any earlier alert for the same
     * server and session.
     */
    internal fun post(context: Context, server: Server, waiting: Waiting) {
        if (!enabled(context)) return
        val id = notificationId(server, waiting.sessionId)
        val me = Person.Builder()
            .setName(context.getString(R.string.car_you))
            .build()
        // The agent person is keyed by session id. Its name gains the machine only when one is
        // set, so agent X on machine M uses the car_agent_on string and a blank machine leaves
        // just X.
        val agent = Person.Builder()
            .setKey(waiting.sessionId)
            .setName(
                if (waiting.machine.isBlank()) waiting.agent
                else context.getString(R.string.car_agent_on, waiting.agent, waiting.machine),
            )
            .build()
        // A question with text shows that text; a question without text shows car_asks; any other
        // kind shows car_done.
        val utterance = if (waiting.kind == "question" && waiting.question.isNotBlank())
            waiting.question
        else if (waiting.kind == "question") context.getString(R.string.car_asks)
        else context.getString(R.string.car_done)
        // since is parsed as an ISO-8601 instant. A blank or malformed value falls back to the
        // current time instead of failing the post.
        val timestamp = runCatching { Instant.parse(waiting.since).toEpochMilli() }
            .getOrDefault(System.currentTimeMillis())
        // The title is the project, or the agent name when the project is blank.
        val style = NotificationCompat.MessagingStyle(me)
            .setConversationTitle(waiting.project.ifBlank { waiting.agent })
            .setGroupConversation(false)
            .addMessage(utterance, timestamp, agent)
        // Tapping opens the console at this session's terminal path, with the id URL-encoded, so
        // session "a b" becomes "/terminals/a%20b". The flags reuse an open console rather than
        // stacking a new one.
        val open = Intent(context, ConsoleActivity::class.java)
            .putExtra(ConsoleActivity.EXTRA_URL, server.url)
            .putExtra(ConsoleActivity.EXTRA_NAME, server.name)
            .putExtra(ConsoleActivity.EXTRA_PATH, "/terminals/${Uri.encode(waiting.sessionId)}")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The content intent uses the notification id as its request code, so each session gets
        // its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on repost. The
        // mark-read action is invisible: it shows no button but is still available to surfaces
        // that honour the semantic action.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(style)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setSubText(server.name)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    id,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .addInvisibleAction(
                NotificationCompat.Action.Builder(
                    0,
                    context.getString(R.string.car_mark_read),
                    broadcast(context, ACTION_READ, server, waiting, id, false),
                )
                    .setSemanticAction(
                        NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ,
                    )
                    .setShowsUserInterface(false)
                    .build(),
            )
        // The reply action is added only when the session accepts input. Its PendingIntent is
        // mutable so that RemoteInput can add the typed text.
        if (waiting.canReply) {
            val input = RemoteInput.Builder(REPLY_KEY)
                .setLabel(context.getString(R.string.car_reply))
                .build()
            builder.addAction(
                NotificationCompat.Action.Builder(
                    0,
                    context.getString(R.string.car_reply),
                    broadcast(context, ACTION_REPLY, server, waiting, id, true),
                )
                    .addRemoteInput(input)
                    .setSemanticAction(
                        NotificationCompat.Action.SEMANTIC_ACTION_REPLY,
                    )
                    .setShowsUserInterface(false)
                    .build(),
            )
        }
        // Permission can be withdrawn between the enabled check and notify. The SecurityException
        // is logged and the alert is dropped.
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build())
        } catch (error: SecurityException) {
            Log.w("CarAlerts", "Notification permission withdrawn", error)
        }
    }

    /** Show a result in the same conversation notification. */
    fun result(context: Context, server: Server, sessionId: String, message: String) {
        // Reposts under the session's id with a single message from the app and no actions or
        // content intent, replacing the alert and any reply button it had.
        if (!enabled(context)) return
        val me = Person.Builder()
            .setName(context.getString(R.string.car_you))
            .build()
        val app = Person.Builder()
            .setName(context.getString(R.string.car_media_name))
            .build()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(
                NotificationCompat.MessagingStyle(me)
                    .addMessage(message, System.currentTimeMillis(), app),
            )
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setSubText(server.name)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context)
                .notify(notificationId(server, sessionId), notification)
        } catch (error: SecurityException) {
            Log.w("CarAlerts", "Notification permission withdrawn", error)
        }
    }

    /**
     * Builds the read or reply broadcast. The request code is id * 2 for read and id * 2 + 1 for
     * reply, so id 5 gives 10 and 11 and the two intents never replace each other. Int overflow
     * wraps but keeps this parity.
     */
    private fun broadcast(
        context: Context,
        action: String,
        server: Server,
        waiting: Waiting,
        id: Int,
        mutable: Boolean,
    ): PendingIntent {
        val intent = Intent(context, CarReplyReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_SERVER, server.url)
            .putExtra(EXTRA_SESSION, waiting.sessionId)
            .putExtra(EXTRA_KEY, waiting.key)
        // Android blocks implicitly targeted mutable intents; the component
        // makes this receiver explicit while RemoteInput remains mutable.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(
            context,
            id * 2 + if (mutable) 1 else 0,
            intent,
            flags,
        )
    }
}
