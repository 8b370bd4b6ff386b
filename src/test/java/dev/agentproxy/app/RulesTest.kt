/*
 * Unit tests of pure rules the app applies. They cover which waiting terminals become alerts and
 * in what order, how a spoken reply becomes terminal input, and how car session rows are ordered
 * and marked. They also cover how typed addresses are normalized, which URLs the console and
 * sign-in may navigate to, and how TerminalScreen interprets bytes. The tests run under
 * Robolectric so that Android classes such as org.json work on the JVM.
 */
package dev.agentproxy.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun waitingKeepsOpenTerminalsThatWaitWithQuestionsFirst() {
        // Five terminals: a is idle, b asks a question and has control, c has ended, d has no
        // attention, and the last has an empty id. Only a and b are expected to be kept.
        val body = """{"terminals":[
            {"session_id":"a","agent_name":"cli","project":"C:\\work\\demo\\","attention":{"kind":"idle","since":"1"}},
            {"session_id":"b","agent":"bot","project":"/srv/app/","you":{"control":true},
             "attention":{"kind":"question","question":"Go?","since":"2"}},
            {"session_id":"c","attention":{"kind":"question"},"ended_at":"3"},
            {"session_id":"d"},
            {"session_id":"","attention":{}}]}"""
        val waiting = Waiting.parse(body)
        // b comes first because it asks a question, and a follows because it is only idle.
        assertEquals(listOf("b", "a"), waiting.map { it.sessionId })
        // Trailing separators are dropped and the last segment is kept, for backslashes as for
        // slashes, so "C:\work\demo\" gives "demo".
        assertEquals(listOf("app", "demo"), waiting.map { it.project })
        // canReply follows you.control, which only b has.
        assertEquals(listOf(true, false), waiting.map { it.canReply })
        // b has no agent_name, so its name comes from its agent field.
        assertEquals("bot", waiting[0].agent)
        // The key joins the session id, since and kind with "@", so it changes whenever since or
        // kind changes.
        assertEquals("b@2@question", waiting[0].key)
    }

    @Test fun aSpokenNumberBecomesAKeyAndAnythingElseIsTyped() {
        // Number words and digits become a "keys" field, with or without a word before them and
        // with surrounding spaces. "zero" stays text.
        assertEquals("6", Waiting.input("Option six").getString("keys"))
        assertEquals("3", Waiting.input(" number 3 ").getString("keys"))
        assertEquals("zero", Waiting.input("zero").getString("text"))
        // Other input is trimmed and sent as text with enter set, and it carries no keys.
        val typed = Waiting.input(" Use the staging database ")
        assertEquals("Use the staging database", typed.getString("text"))
        assertTrue(typed.getBoolean("enter"))
        assertFalse(typed.has("keys"))
    }

    @Test fun sessionsRunFirstAndFailOnlyWhenEndedWithAnError() {
        // new is still running, while ok and old ended with exit statuses 0 and 2. old also has a
        // negative request count, and new has an empty client.
        val sessions = CarSessionData.parse("""[
            {"session_id":"old","client":"cli","ended_at":"x","exit_status":2,"request_count":-4,"started_at":"2026-01-01"},
            {"session_id":"ok","client":"cli","ended_at":"x","exit_status":0,"request_count":1,"last_activity_at":"2026-03-01"},
            {"session_id":"new","client":"","project":"/a/b/","request_count":3,"last_activity_at":"2026-02-01"}]""")
        // Running sessions come first. Of the ended ones, ok, whose last activity is later, comes
        // before old, which has only a start time.
        assertEquals(listOf("new", "ok", "old"), sessions.map { it.id })
        // Only an ended session with a non-zero exit status counts as failed.
        assertEquals(listOf(false, false, true), sessions.map { it.failed })
        // An empty client becomes "Agent", "/a/b/" becomes "b", and the request count -4 is
        // clamped to 0.
        assertEquals("Agent", sessions[0].client)
        assertEquals("b", sessions[0].project)
        assertEquals(0, sessions[2].requests)
    }

    @Test fun typedAddressesAreNormalized() {
        assertEquals("http://desk.local:8080", ServerStore.normalize(" desk.local:8080/ "))
        assertEquals("https://agents.example.org", ServerStore.normalize("https://agents.example.org//"))
    }

    @Test fun theConsoleStaysOnItsOriginAndMayUpgradeToHttps() {
        // With false as the third argument, the same origin passes, as does http to https on the
        // same host and port. A downgrade, another port, user info or another host fails. With
        // true, another host passes only over https.
        assertTrue(isInternalConsoleUrl("http://desk:8080", "http://desk:8080/terminals", false))
        assertTrue(isInternalConsoleUrl("http://desk", "https://desk/terminals", false))
        assertFalse(isInternalConsoleUrl("https://desk", "http://desk/", false))
        assertFalse(isInternalConsoleUrl("http://desk:8080", "http://desk:9090/", false))
        assertFalse(isInternalConsoleUrl("http://desk", "http://me@desk/", false))
        assertFalse(isInternalConsoleUrl("http://desk", "https://other/", false))
        assertTrue(isInternalConsoleUrl("http://desk", "https://other/", true))
        assertFalse(isInternalConsoleUrl("http://desk", "http://other/", true))
    }

    @Test fun signInMayOnlyVisitTheIssuerAndTheApisAuthPaths() {
        val apis = listOf("https://desk.example.org", "https://api.example.org")
        // The issuer's own pages pass, and the APIs pass only under /api/auth. A null issuer
        // allows nothing.
        assertTrue(isOidcNavigation(apis, "https://id.example.org", "https://id.example.org/authorize"))
        assertTrue(isOidcNavigation(apis, "https://id.example.org", "https://api.example.org/api/auth/callback?code=1"))
        assertFalse(isOidcNavigation(apis, "https://id.example.org", "https://api.example.org/api/sessions"))
        assertFalse(isOidcNavigation(apis, null, "https://id.example.org/authorize"))
        // A plain-HTTP issuer on localhost fails while the APIs lie elsewhere, and it passes once
        // it is itself one of the APIs.
        assertFalse(isOidcNavigation(apis, "http://localhost:8080", "http://localhost:8080/login"))
        assertTrue(isOidcNavigation(listOf("http://localhost:8080"), "http://localhost:8080", "http://localhost:8080/login"))
    }

    @Test fun authAddressesAreHttpsOrALocalServer() {
        // An HTTPS address passes only without a query. Plain HTTP passes only for localhost, and
        // only when the second argument is true.
        assertTrue(isAllowedAuthAddress("https://id.example.org", false))
        assertFalse(isAllowedAuthAddress("https://id.example.org?next=x", false))
        assertFalse(isAllowedAuthAddress("http://localhost:8080", false))
        assertTrue(isAllowedAuthAddress("http://localhost:8080", true))
        assertFalse(isAllowedAuthAddress("http://desk:8080", true))
    }

    @Test fun theTerminalScreenFollowsCursorMovesAndReset() {
        // On a 10 by 3 screen, ESC[1;2H moves the cursor to row 1, column 2 counted from 1, so X
        // overwrites b. CR LF moves to the start of the next line, and ESC[31m sets a foreground
        // colour that the written cells keep.
        val screen = TerminalScreen(10, 3)
        screen.feed("abc\u001b[1;2HX\r\n\u001b[31mred".toByteArray())
        // Cells holding 0 print as blanks, and the others hold code points.
        fun row(y: Int) = screen.lines[y].chars.joinToString("") { if (it == 0) " " else String(Character.toChars(it)) }.trimEnd()
        assertEquals("aXc", row(0))
        assertEquals("red", row(1))
        assertTrue(screen.lines[1].fg[0] != 0)
        // The cursor sits after "red" in column 3, so seven characters fill row 1 and the
        // remaining five wrap onto row 2.
        screen.feed("0123456789ab".toByteArray())
        assertEquals(listOf("red0123456", "789ab"), listOf(row(1), row(2)))
        // ESC c is a full reset: every cell is cleared and the cursor returns to the top left.
        screen.feed("\u001bc".toByteArray())
        assertEquals(listOf("", "", ""), (0..2).map(::row))
        assertEquals(0 to 0, screen.cursorX to screen.cursorY)
        // These four bytes are not valid UTF-8, so they are expected to show as a single
        // replacement character.
        screen.feed(byteArrayOf(0xf4.toByte(), 0x90.toByte(), 0x80.toByte(), 0x80.toByte()))
        assertEquals("\ufffd", screen.text()[0])
    }
}
