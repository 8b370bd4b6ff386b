/*
 * Checks the car notifications for agents that wait on a question, against the in-memory
 * AgentServer stub, a fresh one per test. Each test first saves that stub as the server "Desk". It
 * starts CarAlertService only when it needs polling, and it reads posted notifications through
 * Robolectric's NotificationManager shadow. Ids come from CarAlerts.notificationId for the server
 * and session, so a test can find the one alert for its session and later see it removed. Waiting
 * goes through await, which idles the main looper between checks.
 */
package dev.agentproxy.app

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import dev.agentproxy.stub.AgentServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CarAlertsTest {
    private val agents = AgentServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val server = Server("Desk", agents.url).also { ServerStore(app).add(it) }
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Stays null until watch() runs, so stop() destroys only a service that a test actually
     * created.
     */
    private var watch: ServiceController<CarAlertService>? = null

    private fun watch() { watch = Robolectric.buildService(CarAlertService::class.java).create() }

    @After fun stop() {
        watch?.destroy()
        agents.shutdown()
    }

    @Test fun aWaitingAgentIsNotifiedAndWithdrawnOnceAnswered() {
        val session = agents.add("cli", "/home/me/demo/", "Run the migration?")
        watch()
        val id = CarAlerts.notificationId(server, session.id)
        await { notifications.getNotification(id) != null }
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(id))!!
        assertEquals("demo", style.conversationTitle)
        assertEquals("Run the migration?", style.messages.single().text)

        // Typing clears the stub session's attention, so the next /api/terminals answer carries no
        // attention for it. The clock then moves 9 seconds ahead, because the test expects the
        // service to check again within that span and withdraw the alert.
        session.type("yes")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
        await { notifications.getNotification(id) == null }
    }

    @Test fun aReplyFromTheCarIsTypedIntoTheAgentsTerminal() {
        val session = agents.add("cli", "demo", "Pick 1, 2 or 3")
        watch()
        val id = CarAlerts.notificationId(server, session.id)
        await { notifications.getNotification(id) != null }
        // The reply action is the one carrying a RemoteInput, and its result key must be "reply",
        // as the Bundle below sets.
        val reply = notifications.getNotification(id).actions.single { it.remoteInputs != null }

        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("reply", "Option two") })
        // "Option two" is spoken text, and the stub records the "keys" field of an input message
        // when there is one, so the app is expected to send the key "2" rather than the words.
        reply.actionIntent.send(app, 0, answer)
        await { session.typed.isNotEmpty() }
        assertEquals(listOf("2"), session.typed)
        await { notifications.getNotification(id) == null }
    }

    @Test fun aReplyToATerminalThatIsGoneSaysWhy() {
        // The reply is built by hand and broadcast straight to CarReplyReceiver, with no service
        // and no notification, for a session id the stub does not know.
        val reply = Intent(app, CarReplyReceiver::class.java).setAction(CarAlerts.ACTION_REPLY)
            .putExtra(CarAlerts.EXTRA_SERVER, agents.url).putExtra(CarAlerts.EXTRA_SESSION, "gone")
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply").build()), reply,
            Bundle().apply { putCharSequence("reply", "hello") })
        app.sendBroadcast(reply)
        val id = CarAlerts.notificationId(server, "gone")
        // For an unknown id the stub closes the view WebSocket with code 4404, and the receiver is
        // expected to post a notification under that session's id that explains the failure.
        await { notifications.getNotification(id) != null }
        val said = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.getNotification(id))!!
        assertEquals(app.getString(R.string.car_reply_failed, "This session has no shared terminal."),
            said.messages.single().text)
    }
}
