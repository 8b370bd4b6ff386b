/*
 * Shows a car-screen list of one saved server's sessions, fetched on a single background thread
 * and re-fetched 15 seconds after each result is applied while the screen is started. load()
 * checks that the server is still stored, runs the fetch on the worker, and on the main thread
 * stores the sessions or error and calls invalidate(). That makes onGetTemplate() build either a
 * message template or a list template. The active, pending and generation fields prevent
 * overlapping fetches and drop results from before a stop.
 */
package dev.agentproxy.app

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors

class CarSessionsScreen(context: CarContext, private val server: Server) :
    Screen(context), DefaultLifecycleObserver {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var active = false
    // Bumped on stop so that results of fetches started before it are discarded.
    private var generation = 0
    /**
     * True while a fetch is queued or running, so a Refresh click or a restart during a fetch does
     * not start a second one.
     */
    private var pending = false
    private var sessions: List<CarSessionData>? = null
    /**
     * String resource shown instead of the list; it wins over any loaded sessions.
     */
    private var error: Int? = null
    private val refresh = Runnable { load() }
    init { lifecycle.addObserver(this) }
    override fun onStart(owner: LifecycleOwner) { active = true; load() }
    /**
     * Clearing sessions makes the next start show the loading message until a new fetch returns.
     */
    override fun onStop(owner: LifecycleOwner) { active = false; generation++; sessions = null; main.removeCallbacks(refresh) }
    override fun onDestroy(owner: LifecycleOwner) { worker.shutdownNow() }
    override fun onGetTemplate(): Template {
        val actions = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.car_refresh))
                    .setOnClickListener(::load)
                    .build(),
            )
            .build()
        // Error set gives its message; no error and null sessions gives the loading text;
        // otherwise null, and the list is built.
        val state = error ?: if (sessions == null) R.string.car_loading else null
        if (state != null) return MessageTemplate.Builder(carContext.getString(state))
            .setTitle(server.name.take(64))
            .setHeaderAction(Action.BACK)
            .setActionStrip(actions)
            .build()
        val loaded = sessions.orEmpty()
        val list = ItemList.Builder().setNoItemsMessage(carContext.getString(R.string.car_empty))
        if (loaded.isNotEmpty()) {
            // With 7 sessions of which 2 ended, running is 5 and the overview row shows 5 and 2.
            val running = loaded.count { !it.ended }
            list.addItem(
                Row.Builder()
                    .setTitle(carContext.getString(R.string.car_overview, running, loaded.size - running))
                    .build(),
            )
        }
        // Only the first five sessions get rows, though the overview row counts all of them.
        loaded.take(5).forEach { item ->
            val status = when {
                // Failed is checked first, so a session that failed and ended shows the error
                // status.
                item.failed -> R.string.car_error
                item.ended -> R.string.car_ended
                else -> R.string.car_open
            }
            val row = Row.Builder()
                .setTitle(listOf(item.client, item.project).filter { it.isNotBlank() }.joinToString(" - ").take(64))
                .addText(carContext.getString(R.string.car_session_status, carContext.getString(status), item.requests))
            if (item.model.isNotBlank()) row.addText(item.model.take(64))
            list.addItem(row.build())
        }
        return ListTemplate.Builder()
            .setTitle(server.name.take(64))
            .setHeaderAction(Action.BACK)
            .setActionStrip(actions)
            .setSingleList(list.build())
            .build()
    }
    private fun load() {
        if (!active || pending) return
        main.removeCallbacks(refresh)
        // A server removed from the store shows the setup message without fetching or scheduling a
        // refresh.
        if (ServerStore(carContext).all().none { it.url == server.url }) {
            sessions = null
            error = R.string.car_setup
            invalidate()
            return
        }
        pending = true
        val token = generation
        worker.execute {
            val result = fetchSessions(server)
            // A Loaded result clears error and a Failed one clears sessions; any other result
            // leaves both null and shows loading.
            val value = (result as? SessionFetch.Loaded)?.sessions
            val message = (result as? SessionFetch.Failed)?.message
            main.post {
                pending = false
                // After a stop and restart during the fetch, the generation differs, so the old
                // result is dropped and a fresh load runs, since the restart's own load returned
                // early while pending.
                if (active && generation == token) {
                    sessions = value
                    error = message
                    invalidate()
                    main.postDelayed(refresh, 15_000L)
                } else if (active) load()
            }
        }
    }
}
