/*
 * Covers ServersActivity, the list of saved servers. The tests add a server after it answers,
 * refuse an address that is not a server, flag a newer server version, open a server's console,
 * reopen the last server on a fresh start and save the app log to a picked document. servers
 * launches the activity with Boolean extras and runs it to resumed, and rows is the container
 * holding one child per saved server. Each test has its own AgentServer stub, and stored servers
 * are read back through a new ServerStore on the same application.
 */
package dev.agentproxy.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import dev.agentproxy.stub.AgentServer
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServersActivityTest {
    private val agents = AgentServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = agents.shutdown()

    /**
     * Tests pass "stay" as true whenever servers are saved beforehand and they need the list
     * itself. The fresh-start test leaves it out.
     */
    private fun servers(vararg extras: Pair<String, Boolean>) = Robolectric.buildActivity(
        ServersActivity::class.java,
        Intent(app, ServersActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } },
    ).setup().get()

    private fun Activity.rows() = findViewById<LinearLayout>(R.id.server_list)

    @Test fun addsAServerThatAnswersAndRemovesIt() {
        val activity = servers()
        // The address is typed without a scheme and with a trailing slash, and the store is
        // expected to hold it normalized to the stub's URL.
        activity.findViewById<EditText>(R.id.address).setText(agents.url.removePrefix("http://") + "/")
        activity.findViewById<EditText>(R.id.server_name_input).setText("Desk")
        activity.findViewById<Button>(R.id.save).performClick()

        await { activity.rows().childCount == 1 }
        assertEquals(listOf(Server("Desk", agents.url)), ServerStore(app).all())
        val row = activity.rows().getChildAt(0)
        // The row's state is filled in only after the server answers, so its text has to be
        // awaited.
        await { row.findViewById<TextView>(R.id.state).text.startsWith("Online") }
        // The stub's default version leaves the update marker hidden, while
        // marksANewerServerAsUpdatable uses 2.2.0 to show it.
        assertEquals(View.GONE, row.findViewById<View>(R.id.update).visibility)

        // Removing asks for confirmation first, so the server is gone only after the positive
        // button of the latest dialog is clicked.
        row.findViewById<Button>(R.id.remove).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { activity.rows().childCount == 0 }
        assertTrue(ServerStore(app).all().isEmpty())
    }

    @Test fun keepsAnAddressThatIsNotAServer() {
        // The queued 404 answers the check that saving runs, so the address is refused and the
        // message names its host.
        val other = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)); start() }
        val activity = servers()
        activity.findViewById<EditText>(R.id.address).setText("localhost:${other.port}")
        activity.findViewById<Button>(R.id.save).performClick()

        val message = activity.findViewById<TextView>(R.id.form_message)
        await { message.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.not_a_server, "localhost"), message.text.toString())
        assertTrue(ServerStore(app).all().isEmpty())
        other.shutdown()
    }

    @Test fun marksANewerServerAsUpdatable() {
        val newer = AgentServer(version = "2.2.0").start()
        ServerStore(app).add(Server("Desk", newer.url))
        val row = servers("stay" to true).rows().getChildAt(0)
        await { row.findViewById<View>(R.id.update).visibility == View.VISIBLE }
        newer.shutdown()
    }

    @Test fun tappingAServerOpensItsConsole() {
        ServerStore(app).add(Server("Desk", agents.url))
        val activity = servers("stay" to true)
        // Tapping the row records the server as last and starts ConsoleActivity. The started
        // intent is then launched for real to check what the console loads.
        activity.rows().getChildAt(0).performClick()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(agents.url, ServerStore(app).last)
        val console = Robolectric.buildActivity(ConsoleActivity::class.java, opened).setup().get()
        val web = console.findViewById<WebView>(R.id.web)
        await { shadowOf(web).lastLoadedUrl != null }
        assertEquals(agents.url + "/terminals", shadowOf(web).lastLoadedUrl)
        assertEquals("Desk", console.findViewById<TextView>(R.id.current_server_name).text.toString())
    }

    @Test fun aFreshStartReopensTheLastServer() {
        ServerStore(app).add(Server("Desk", agents.url))
        // With last set and no stay extra, creating the activity is expected to start the console
        // at once.
        ServerStore(app).last = agents.url
        val opened = shadowOf(servers()).nextStartedActivity
        assertEquals(agents.url, opened.getStringExtra(ConsoleActivity.EXTRA_URL))
    }

    @Test fun savesTheAppLogWhereTheUserPicks() {
        val activity = servers()
        val button = activity.findViewById<Button>(R.id.crash_log)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()

        // The log button asks for a document to be created, and the shadow records that request
        // instead of showing a picker.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val picked = Uri.parse("content://documents/picked")
        val saved = ByteArrayOutputStream()
        // The registered stream receives what the activity writes to the picked URI, so its
        // content can be checked.
        shadowOf(activity.contentResolver).registerOutputStream(picked, saved)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The saved log is expected to contain "App started", and a toast confirms the save.
        assertTrue(saved.toString().contains("App started"))
        assertEquals(app.getString(R.string.crash_log_saved), ShadowToast.getTextOfLatestToast())
    }
}
