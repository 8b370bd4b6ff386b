/*
 * Handles the mark-read and reply taps from alert notifications. It finds the server by the URL
 * extra, then records the waiting key as handled before it checks the action. Read cancels the
 * notification. Reply sends the trimmed text to the session on a background thread, then cancels
 * on success or shows the error in the same notification.
 */
package dev.agentproxy.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

class CarReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An unknown server URL or a missing session id ends the broadcast with no effect.
        val server = ServerStore(context).all().firstOrNull {
            it.url == intent.getStringExtra(CarAlerts.EXTRA_SERVER)
        } ?: return
        val session = intent.getStringExtra(CarAlerts.EXTRA_SESSION) ?: return
        // The key is recorded even when the reply turns out empty or the send fails.
        intent.getStringExtra(CarAlerts.EXTRA_KEY)?.let(CarAlerts.handled::add)
        val id = CarAlerts.notificationId(server, session)
        if (intent.action == CarAlerts.ACTION_READ) {
            NotificationManagerCompat.from(context).cancel(id)
            return
        }
        if (intent.action != CarAlerts.ACTION_REPLY) return
        val message = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(CarAlerts.REPLY_KEY)?.toString()?.trim()
        // A blank reply is ignored and the alert stays in place.
        if (message.isNullOrEmpty()) return
        // goAsync keeps the broadcast alive while the send runs off the main thread. finish sits
        // in finally so it runs even if sending throws.
        val pending = goAsync()
        Thread {
            try {
                val error = TerminalInput.send(
                    server,
                    session,
                    Waiting.input(message),
                )
                if (error == null) {
                    NotificationManagerCompat.from(context).cancel(id)
                } else {
                    CarAlerts.result(
                        context,
                        server,
                        session,
                        context.getString(R.string.car_reply_failed, error),
                    )
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
