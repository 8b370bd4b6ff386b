/*
 * Lists the saved servers, probes each one in the background, and lets the user add, remove or
 * open them. Network checks run on the `background` pool and their results are posted through
 * `main`, so views are only changed on the UI thread. `store` holds the server list and the last
 * opened URL. `open` records that URL so a later fresh launch jumps straight back into
 * `ConsoleActivity`. The crash-log button is only shown when `CrashLog.latest` returns a file,
 * which is then copied to a document the user picks.
 */
package dev.agentproxy.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Executors

class ServersActivity : Activity() {
    private lateinit var store: ServerStore
    /**
     * Unbounded pool, because each `render` starts one check per server row and `addServer` adds
     * one more; `onDestroy` shuts it down with `shutdownNow`, interrupting checks still running.
     */
    private val background = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)
        findViewById<View>(android.R.id.content).padForSystemBars()
        store = ServerStore(this)

        findViewById<Button>(R.id.add).setOnClickListener { showForm(true) }
        findViewById<Button>(R.id.cancel).setOnClickListener { showForm(false) }
        findViewById<Button>(R.id.save).setOnClickListener { addServer() }
        findViewById<Button>(R.id.crash_log).setOnClickListener { saveCrashLog() }

        // Auto-open only happens on a fresh start (no saved state), when the caller did not pass
        // `EXTRA_STAY`, and when the remembered URL still matches a stored server, so a removed
        // server is never reopened.
        val last = store.last
        if (savedInstanceState == null && !intent.getBooleanExtra(EXTRA_STAY, false) &&
            last != null && store.all().any { it.url == last }) {
            open(store.all().first { it.url == last })
        }
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than in `onCreate` rebuilds the list and re-runs every status
        // check each time the screen returns to the foreground, for example after leaving the
        // console.
        render()
    }

    override fun onDestroy() {
        background.shutdownNow()
        super.onDestroy()
    }

    private fun render() {
        val list = findViewById<LinearLayout>(R.id.server_list)
        // Rows are rebuilt from scratch on each call; without clearing, every resume would append
        // a duplicate set.
        list.removeAllViews()
        findViewById<View>(R.id.crash_log).visibility =
            if (CrashLog.latest(this) == null) View.GONE else View.VISIBLE
        val servers = store.all()
        findViewById<View>(R.id.empty).visibility = if (servers.isEmpty()) View.VISIBLE else View.GONE
        // With no servers, the add form is forced open, and `showForm` then hides Cancel so it
        // cannot be closed.
        if (servers.isEmpty()) showForm(true)

        for (server in servers) {
            val item = LayoutInflater.from(this).inflate(R.layout.item_server, list, false)
            item.findViewById<TextView>(R.id.name).text = server.name
            item.findViewById<TextView>(R.id.url).text = server.url

            val state = item.findViewById<TextView>(R.id.state)
            val dot = item.findViewById<View>(R.id.dot)
            state.text = getString(R.string.checking)

            val update = item.findViewById<Button>(R.id.update)
            update.setOnClickListener { open(server, DOWNLOADS_PAGE) }

            item.setOnClickListener { open(server) }
            item.findViewById<Button>(R.id.remove).setOnClickListener { confirmRemove(server) }
            list.addView(item)

            // Each row's check writes into that row's own captured `state`, `dot` and `update`
            // views, so results may arrive in any order.
            background.execute {
                val result = check(server.url)
                main.post {
                    val label = when (result) {
                        is Check.Online -> when {
                            // Example: an online server needing sign-in with an update and plain
                            // HTTP reads "Online · sign-in · <update text> · <plain http text>".
                            result.signIn -> "Online · sign-in"
                            else -> "Online"
                        }
                        is Check.NotAServer -> getString(R.string.not_a_server, server.host)
                        is Check.Unreachable -> "Offline"
                    }
                    val withUpdate = if (result is Check.Online && result.updateAvailable) {
                        "$label · ${getString(R.string.update_available, result.version)}"
                    } else label
                    // The plain-HTTP warning is only appended for servers that answered; offline
                    // or non-server rows keep their shorter label.
                    state.text = if (!server.encrypted && result is Check.Online) {
                        "$withUpdate · ${getString(R.string.plain_http)}"
                    } else withUpdate
                    val color = when (result) {
                        is Check.Online -> R.color.good
                        else -> R.color.bad
                    }
                    dot.backgroundTintList = ColorStateList.valueOf(getColor(color))
                    // The update button, which opens `DOWNLOADS_PAGE` on that server, is only
                    // shown when the check reports an available update.
                    update.visibility = if (result is Check.Online && result.updateAvailable)
                        View.VISIBLE else View.GONE
                }
            }
        }
    }

    private fun showForm(visible: Boolean) {
        findViewById<View>(R.id.add_form).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.add).visibility = if (visible) View.GONE else View.VISIBLE
        // Cancel depends on whether servers exist, not on `visible`, so an empty list leaves the
        // form with no way to dismiss it.
        findViewById<View>(R.id.cancel).visibility =
            if (store.all().isEmpty()) View.GONE else View.VISIBLE
        if (visible) findViewById<EditText>(R.id.address).requestFocus()
    }

    private fun saveCrashLog() {
        if (CrashLog.latest(this) == null) return
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/plain"
            putExtra(Intent.EXTRA_TITLE, "ai-control-mesh-app-log.txt")
        }, REQUEST_CRASH_LOG)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result handler only runs for the crash-log request and only when the user picked a
        // destination.
        if (requestCode != REQUEST_CRASH_LOG || resultCode != RESULT_OK) return
        val source = CrashLog.latest(this) ?: return
        val destination = data?.data ?: return
        // Mode "wt" truncates an existing document. A null output stream is turned into an
        // `IOException` so it falls into the same failure toast as any copy error.
        val saved = try {
            source.inputStream().use { input ->
                contentResolver.openOutputStream(destination, "wt")?.use { output ->
                    input.copyTo(output)
                } ?: throw IOException("No output stream")
            }
            true
        } catch (_: Exception) {
            false
        }
        Toast.makeText(
            this,
            if (saved) R.string.crash_log_saved else R.string.crash_log_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun addServer() {
        val address = findViewById<EditText>(R.id.address).text.toString()
        if (address.isBlank()) return
        // The address is normalized before checking, so the checked URL and the stored URL are the
        // same string.
        val url = ServerStore.normalize(address)
        CrashLog.note(this, "Add server started (localhost=${isLocalHttpAddress(url)})")
        val message = findViewById<TextView>(R.id.form_message)
        val save = findViewById<Button>(R.id.save)

        message.visibility = View.GONE
        // Save stays disabled until the check result is posted, which prevents a second concurrent
        // add from the same form.
        save.isEnabled = false
        save.text = getString(R.string.checking)

        background.execute {
            val result = check(url)
            CrashLog.note(this, "Add server check returned ${result::class.java.simpleName}")
            main.post {
                CrashLog.note(this, "Add server result on main thread")
                save.isEnabled = true
                save.text = getString(R.string.add)
                // Falls back to the whole URL when it has no parsable host, so messages and
                // default names are never empty.
                val host = Uri.parse(url).host ?: url
                when (result) {
                    is Check.Online -> {
                        CrashLog.note(this, "Saving server")
                        val editedName = findViewById<EditText>(R.id.server_name_input)
                            .text.toString().trim()
                        val name = editedName.ifEmpty { host }
                        // Servers are only stored after the probe answers as `Check.Online`;
                        // `NotAServer` and `Unreachable` only show a message and keep the form
                        // filled in.
                        store.add(Server(name, url))
                        findViewById<EditText>(R.id.address).text.clear()
                        findViewById<EditText>(R.id.server_name_input).text.clear()
                        showForm(false)
                        render()
                        CrashLog.note(this, "Server saved and list rendered")
                    }
                    is Check.NotAServer -> {
                        message.text = getString(R.string.not_a_server, host)
                        message.visibility = View.VISIBLE
                    }
                    is Check.Unreachable -> {
                        message.text = getString(R.string.unreachable, host, result.reason)
                        message.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun confirmRemove(server: Server) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.remove_server, server.name))
            .setPositiveButton(R.string.remove) { _, _ ->
                store.remove(server)
                // Sign-in cookies are cleared after removal, so re-adding the same URL starts
                // without an old session.
                forgetSignIn(server)
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun forgetSignIn(server: Server) {
        val cookies = CookieManager.getInstance()

        // Cookies are expired by setting an empty value with Max-Age=0. The Path must match the
        // one the cookie was set with, otherwise a separate cookie is created instead of replacing
        // it.
        for (cookie in listOf("ai_proxy_session", "ai_proxy_remote", "mesh_oidc_state")) {
            cookies.setCookie(server.url, "$cookie=; Max-Age=0; Path=/")
        }
        // These two cookies are scoped to `/api/auth`, so they are addressed with that URL and
        // path.
        for (cookie in listOf("mesh_accounts", "mesh_refresh")) {
            cookies.setCookie("${server.url}/api/auth", "$cookie=; Max-Age=0; Path=/api/auth")
        }

        // Persists the expirations right away rather than waiting for the cookie manager's own
        // sync.
        cookies.flush()
    }

    private fun open(server: Server, path: String? = null) {
        // Remembered before launching, so the `onCreate` auto-open can find this server next time.
        store.last = server.url
        startActivity(Intent(this, ConsoleActivity::class.java)
            .putExtra(ConsoleActivity.EXTRA_URL, server.url)
            .putExtra(ConsoleActivity.EXTRA_NAME, server.name)
            .apply { if (path != null) putExtra(ConsoleActivity.EXTRA_PATH, path) }
        )
    }

    companion object {
        /**
         * Intent extra a caller sets to true to show this list instead of auto-opening the last
         * server.
         */
        const val EXTRA_STAY = "stay"
        const val DOWNLOADS_PAGE = "/get"
        private const val REQUEST_CRASH_LOG = 1
    }
}
