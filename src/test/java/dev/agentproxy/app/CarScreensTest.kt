/*
 * Exercises the Android Auto screens through the car app testing library. A TestCarContext
 * supplies a TestScreenManager that records every pushed screen, and start moves a session from
 * CarScreenService to CREATED. Tests read templates from the last pushed screen and click rows
 * through their click delegates. The last test calls fetchSessions directly against a stub with
 * sign-in on. It covers the failure without cookies and the renewal after the session cookie
 * expires.
 */
package dev.agentproxy.app

import android.content.Intent
import android.webkit.CookieManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import dev.agentproxy.stub.AgentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CarScreensTest {
    private val agents = AgentServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val car = TestCarContext.createCarContext(app)
    private val screens = car.getCarService(TestScreenManager::class.java)

    @After fun stop() = agents.shutdown()

    /**
     * Robolectric creates the service, so onCreateSession runs on a real instance. Moving the
     * session to CREATED makes it create its first screen and push it onto the test screen
     * manager.
     */
    private fun start() {
        val session = Robolectric.setupService(CarScreenService::class.java).onCreateSession()
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.CREATED)
    }

    @Test fun theCarListsServersAndTheSessionsOfTheOnePicked() {
        ServerStore(app).add(Server("Desk", agents.url))
        agents.add("cli", "/work/demo", "Proceed?")
        start()
        val list = screens.screensPushed.last().onGetTemplate() as ListTemplate
        val row = list.singleList!!.items.single() as Row
        assertEquals("Desk", row.title.toString())
        assertEquals("localhost", row.texts.single().toString())

        // The click goes through the delegate with a callback that overrides nothing. The sessions
        // screen is pushed later, hence the await.
        row.onClickDelegate!!.sendClick(object : androidx.car.app.OnDoneCallback {})
        await { screens.screensPushed.last() is CarSessionsScreen }
        // Moving to STARTED lets the sessions screen begin loading. Until that finishes it may
        // return another template, so the test waits for a ListTemplate.
        val sessions = ScreenController(screens.screensPushed.last()).moveToState(Lifecycle.State.STARTED)
        await { sessions.screen.onGetTemplate() is ListTemplate }
        val rows = (sessions.screen.onGetTemplate() as ListTemplate).singleList!!.items.map { it as Row }
        // The project "/work/demo" shows as its last segment "demo". The status uses car_open and
        // 0, the stub's request count, which only type raises.
        assertEquals(app.getString(R.string.car_overview, 1, 0), rows[0].title.toString())
        assertEquals("cli - demo", rows[1].title.toString())
        assertEquals(app.getString(R.string.car_session_status, app.getString(R.string.car_open), 0), rows[1].texts[0].toString())
    }

    @Test fun withoutServersTheCarAsksForSetup() {
        start()
        val message = screens.screensPushed.last().onGetTemplate() as MessageTemplate
        assertEquals(app.getString(R.string.car_setup), message.message.toString())
    }

    @Test fun anExpiredSignInIsRenewedOnceAndAMissingOneAsksToSignIn() {
        val secured = AgentServer(signIn = true).start()
        try {
            val server = Server("Desk", secured.url)
            // Without a cookie the stub answers /api/sessions with 401, which fetchSessions is
            // expected to report as the sign-in failure.
            assertEquals(SessionFetch.Failed(R.string.car_sign_in), fetchSessions(server))
            val login = URL(secured.url + "/api/auth/login").openConnection() as HttpURLConnection
            // The 302 from /api/auth/login carries both cookies. Following the redirect would read
            // the /terminals response instead.
            login.instanceFollowRedirects = false
            // Each Set-Cookie value keeps its own Path attribute, so the session cookie covers /
            // and the refresh cookie covers only /api/auth.
            login.headerFields["Set-Cookie"]!!.forEach { CookieManager.getInstance().setCookie(secured.url + "/api/auth/refresh", it) }
            secured.add("cli", "/work/demo")
            // expire drops only the session tokens and keeps the refresh tokens. The stub issues
            // fresh cookies only at login or at a POST to /api/auth/refresh, so Loaded can only
            // come from a renewal there.
            secured.expire()
            assertTrue(fetchSessions(server) is SessionFetch.Loaded)
        } finally {
            secured.shutdown()
        }
    }
}
