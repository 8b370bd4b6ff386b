/*
 * Runs TerminalWatcher against the AgentServer stub's terminal WebSocket. It checks that the
 * watcher's screen mirrors the session output as it changes and that an unknown session is
 * reported as a problem. States may arrive from another thread while await reads them, hence the
 * CopyOnWriteArrayList.
 */
package dev.agentproxy.app

import dev.agentproxy.stub.AgentServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalWatcherTest {
    private val agents = AgentServer().start()
    private val states = CopyOnWriteArrayList<TerminalWatcher.State>()

    @After fun stop() = agents.shutdown()

    /**
     * Reads the rows while holding the screen's lock, so a feed done under the same lock cannot
     * change them halfway. Cells holding 0 print as blanks, and trailing spaces are dropped.
     */
    private fun TerminalScreen.shown() = synchronized(this) {
        lines.joinToString("\n") { line -> line.chars.joinToString("") { if (it == 0) " " else String(Character.toChars(it)) }.trimEnd() }
    }

    @Test fun mirrorsTheSessionsTerminalAsItChanges() {
        // When a viewer connects, the stub replays the question as terminal output.
        val session = agents.add("cli", "demo", "Proceed? [y/n]")
        val watcher = TerminalWatcher(Server("Desk", agents.url), session.id) { states += it }
        watcher.start()
        await { "Proceed? [y/n]" in watcher.screen.shown() }
        assertEquals(TerminalWatcher.State.Connecting, states.first())

        // The stub echoes "y" with CR LF to every viewer, so it lands on the line under the
        // question.
        session.type("y")
        await { watcher.screen.shown().lines().take(2) == listOf("Proceed? [y/n]", "y") }
        watcher.stop()
    }

    @Test fun aSessionWithoutATerminalIsReported() {
        // For an unknown id the stub closes the view with code 4404, which the watcher is expected
        // to report as car_terminal_none, leaving the screen blank.
        val watcher = TerminalWatcher(Server("Desk", agents.url), "gone") { states += it }
        watcher.start()
        await { TerminalWatcher.State.Problem(R.string.car_terminal_none) in states }
        watcher.stop()
        assertTrue(watcher.screen.shown().isBlank())
    }
}
