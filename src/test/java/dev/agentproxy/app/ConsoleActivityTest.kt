/*
 * Covers ConsoleActivity, which hosts the server's web console in a WebView. The tests check which
 * URL it loads, that sign-in discovery survives a rotation, when the page's notification bridge
 * may post, and the offline panel shown when sign-in is unavailable. start builds the activity
 * with url, name and an optional path extra and runs it to resumed. loaded reads the last URL the
 * WebView shadow recorded. The server is either the AgentServer stub or a MockWebServer scripted
 * per test.
 */
package dev.agentproxy.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import dev.agentproxy.stub.AgentServer
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsoleActivityTest {
    private val agents = AgentServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = agents.shutdown()

    /**
     * The path extra is added only when one is given, so start(url) exercises the activity's
     * default path.
     */
    private fun start(url: String, path: String? = null) = Robolectric.buildActivity(
        ConsoleActivity::class.java,
        Intent(app, ConsoleActivity::class.java).putExtra("url", url).putExtra("name", "Desk")
            .apply { if (path != null) putExtra("path", path) },
    ).setup()

    private fun console(url: String) = start(url).get()

    private fun ConsoleActivity.loaded() = shadowOf(findViewById<WebView>(R.id.web)).lastLoadedUrl

    @Test fun opensOnlyAConsolePathOnTheServer() {
        // "//elsewhere" would resolve as a scheme-relative URL to another host. The activity is
        // expected to fall back to /terminals on the server.
        val activity = start(agents.url, "//elsewhere").get()
        await { activity.loaded() != null }
        assertEquals(agents.url + "/terminals", activity.loaded())
    }

    @Test fun aRotationDuringSignInDiscoveryStillOpensTheConsole() {
        val hold = CountDownLatch(1)
        val slow = MockWebServer()
        // Every request blocks on the latch, so discovery cannot finish until after the activity
        // has been recreated, and its answer must then reach the new instance.
        slow.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                hold.await()
                // Every request gets this same body, naming the server itself as issuer.
                return MockResponse().setBody("{\"issuer\":\"http://localhost:${slow.port}\"}")
            }
        }
        slow.start()
        // recreate runs while the request is still held, as a rotation during discovery would.
        val controller = start("http://localhost:${slow.port}").recreate()
        hold.countDown()
        await { controller.get().loaded() != null }
        assertEquals("http://localhost:${slow.port}/terminals", controller.get().loaded())
        slow.shutdown()
    }

    @Test fun theConsolePagePostsANotificationThatOpensItsPath() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = console(agents.url).findViewById<WebView>(R.id.web)
        val bridge = shadowOf(web).getJavascriptInterface("AgentProxyNotifications") as AgentNotifications
        // The bridge refuses to post until the WebView has started a page on the console.
        assertFalse("not on the console yet", bridge.show("Agent waits", "Proceed?", "t1", "/terminals/1"))

        // Calling onPageStarted directly marks the console as the current page without loading
        // anything.
        shadowOf(web).webViewClient.onPageStarted(web, agents.url + "/terminals", null)
        assertEquals("granted", bridge.permission())
        // A scheme-relative path is refused even from the console page, while a /terminals path is
        // accepted and posts.
        assertFalse(bridge.show("Agent waits", "Proceed?", "t1", "//elsewhere"))
        assertTrue(bridge.show("Agent waits", "Proceed?", "t1", "/terminals/1"))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Agent waits", posted.extras.getString(Notification.EXTRA_TITLE))
        // The content intent carries the server URL and the path, so tapping the notification
        // reopens the console at that terminal.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(agents.url, open.getStringExtra("url"))
        assertEquals("/terminals/1", open.getStringExtra("path"))
    }

    @Test fun aPageOffTheConsoleCannotNotify() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = console(agents.url).findViewById<WebView>(R.id.web)
        val bridge = shadowOf(web).getJavascriptInterface("AgentProxyNotifications") as AgentNotifications
        // A page on another origin leaves the bridge refusing, even though permission is granted.
        shadowOf(web).webViewClient.onPageStarted(web, "https://example.org/", null)
        assertFalse(bridge.show("Agent waits", "Proceed?", "t1", "/terminals/1"))
    }

    @Test fun showsTheOfflinePanelWhenSignInIsUnavailable() {
        // Only one 404 is queued, so the sign-in check fails and the WebView never loads a URL.
        val silent = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)); start() }
        val activity = console("http://localhost:${silent.port}")
        val offline = activity.findViewById<View>(R.id.offline)
        await { offline.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.signin_unavailable),
            activity.findViewById<TextView>(R.id.offline_title).text.toString())
        assertEquals(null, shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        silent.shutdown()
    }
}
