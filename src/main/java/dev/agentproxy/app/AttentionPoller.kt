/*
 * Runs check() on its own HandlerThread, once at start() and then every POLL_MS. check() and
 * stop()'s cleanup both run on that thread, so posted is only touched there. For each server,
 * items in a new state are posted, and the server's earlier notifications missing from the current
 * list are cancelled.
 */
package dev.agentproxy.app

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import org.json.JSONException
import java.io.IOException

/**
 * Polls the saved servers for terminal sessions waiting on the user, posting
 * notifications for new arrivals and withdrawing those no longer waiting.
 *
 * Dedup is by the waiting item's key, so a waiting terminal notifies once per
 * *new* state, not once per poll.
 */
class AttentionPoller(private val context: Context) {
    private val thread = HandlerThread("CarAttention").apply { start() }
    private val handler = Handler(thread.looper)

    // Notification ids actually posted, so they can be withdrawn later.
    private val posted = mutableMapOf<Int, Pair<String, String>>() // id to server+key

    /**
     * Volatile because start() and stop() may be called from threads other than the poll thread.
     */
    @Volatile private var running = false

    private val poll = object : Runnable {
        override fun run() {
            // A run queued before stop() finds running false and ends the loop.
            if (!running) return
            check()
            // The next poll is scheduled after check() returns, so the real period is 8 s plus the
            // time check() takes.
            handler.postDelayed(this, POLL_MS)
        }
    }

    fun start() {
        if (running) return
        running = true
        CarAlerts.channels(context)
        handler.post(poll)
    }

    fun stop() {
        running = false
        // Drops queued and delayed polls.
        handler.removeCallbacksAndMessages(null)
        // Cleanup is posted to the poll thread so it runs after any check() in progress and
        // touches posted on the same thread as check(). quitSafely() comes last so this block
        // still runs.
        handler.post {
            posted.keys.forEach { NotificationManagerCompat.from(context).cancel(it) }
            posted.clear()
            thread.quitSafely()
        }
    }

    private fun check() {
        // Only the first six stored servers are polled, one after another.
        val servers = ServerStore(context).all().take(6)
        for (server in servers) {
            val list = try {
                // A null sign-in skips this server for the current poll.
                val body = (getSignedIn(server, "/api/terminals?open=1") ?: continue).second
                Waiting.parse(body)
            } catch (e: IOException) {
                // Unreachable is normal out of WiFi.
                Log.w("CarAlerts", "Couldn't ask ${server.host} for waiting agents", e)
                continue
            } catch (_: JSONException) { continue }

            val live = mutableSetOf<Int>()
            for (item in list) {
                val id = CarAlerts.notificationId(server, item.sessionId)
                live += id
                // Skip what is already posted in this state or already handled.
                if (posted[id]?.second == item.key || item.key in CarAlerts.handled) continue
                posted[id] = server.url to item.key
                CarAlerts.post(context, server, item)
            }

            // Anything we posted that is no longer waiting gets withdrawn.
            val gone = posted.filterValues { it.first == server.url }
                .filterKeys { it !in live }
            for (id in gone.keys) {
                posted.remove(id)
                NotificationManagerCompat.from(context).cancel(id)
            }
        }
    }

    private companion object {
        /** Delay between polls. */
        const val POLL_MS = 8_000L
    }
}
