/*
 * Drives CarMediaService through a real MediaBrowser client inside Robolectric, browsing from the
 * root to the saved servers and then into one server's sessions. The service is created per test,
 * and its binder is handed to the shadow application, so browser.connect binds to it directly.
 * children subscribes to one node, waits for its first load and unsubscribes again. stop
 * disconnects the browser before it destroys the service and shuts the stub down.
 */
package dev.agentproxy.app

import android.content.ComponentName
import android.content.Intent
import android.media.browse.MediaBrowser
import android.service.media.MediaBrowserService
import dev.agentproxy.stub.AgentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarMediaServiceTest {
    private val agents = AgentServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(CarMediaService::class.java).create()
    private val component = ComponentName(app, CarMediaService::class.java)
    private val browser = MediaBrowser(app, component, MediaBrowser.ConnectionCallback(), null)

    @After fun stop() {
        browser.disconnect()
        service.destroy()
        agents.shutdown()
    }

    /**
     * Subscribes and waits until the first onChildrenLoaded delivers a list, so await fails after
     * its timeout if nothing loads. It then unsubscribes, so a later call for the same parent
     * starts a fresh subscription.
     */
    private fun children(parent: String): List<MediaBrowser.MediaItem> {
        var loaded: List<MediaBrowser.MediaItem>? = null
        browser.subscribe(parent, object : MediaBrowser.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowser.MediaItem>) {
                loaded = children
            }
        })
        await { loaded != null }
        browser.unsubscribe(parent)
        return loaded!!
    }

    @Test fun theCarBrowsesServersAndTheirSessions() {
        ServerStore(app).add(Server("Desk", agents.url))
        agents.add("cli", "demo", "Proceed?")
        // Without this mapping the shadow's bindService would have no binder to hand back for the
        // component, and connect would never report connected.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        browser.connect()
        await { browser.isConnected }

        val server = children(browser.root).single()
        assertEquals("Desk", server.description.title)
        assertTrue(server.isBrowsable)
        val sessions = children(server.mediaId!!)
        // The first child is an overview line built from car_overview with 1 and 0. One row per
        // session follows it, titled with the client and the project joined by " - ".
        assertEquals(app.getString(R.string.car_overview, 1, 0), sessions[0].description.subtitle)
        assertEquals("cli - demo", sessions[1].description.title)

    }
}
