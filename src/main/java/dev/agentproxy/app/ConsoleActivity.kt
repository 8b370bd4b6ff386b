/*
 * Hosts one server's console in a WebView and swaps in an offline panel when the console can't be
 * reached. onCreate takes the server address from the intent and wires the WebView clients. It
 * then either restores saved WebView state or calls openConsole, which discovers the sign-in
 * issuer on a worker thread before the first load. shouldOverrideUrlLoading keeps sign-in and
 * console navigations in the WebView and hands every other navigation to another app. The failed
 * and openingConsole flags and the offline panel's visibility are shared by the client callbacks,
 * showOffline, retry and the network callback, while onConsole is read through AgentNotifications.
 */
package dev.agentproxy.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import java.io.IOException

import org.json.JSONObject

/**
 * A full-screen WebView over an agentproxy console. If the console can't be
 * reached, the activity shows an offline panel instead of leaving a blank page.
 */
class ConsoleActivity : Activity() {
    /**
     * Server address from the intent, fixed for this activity's life; onNewIntent compares
     * incoming extras against it.
     */
    private lateinit var url: String
    /**
     * Origin that isInternalConsoleUrl judges navigations against; only a launch redirect changes
     * it, and it is saved across recreation.
     */
    private lateinit var base: Uri
    private var web: WebView? = null
    private var network: android.net.ConnectivityManager.NetworkCallback? = null
    private var notifications: AgentNotifications? = null
    /**
     * Stays null until openConsole's discovery succeeds or a saved bundle supplies it; retry uses
     * null to choose a full reopen over a reload.
     */
    private var issuer: String? = null
    /**
     * Until discovery finishes, only the server address itself counts for isOidcNavigation.
     */
    private var apis: List<String> = emptyList()
    /**
     * True only on a fresh start and cleared by the first finished page, an error or a renderer
     * death; while true, a redirect may move the console to another origin.
     */
    private var openingConsole = true
    private lateinit var offline: View
    /**
     * Set by showOffline and by renderer death so the page callbacks keep the offline panel up for
     * the load that failed.
     */
    private var failed = false

    // Written by the WebView client on the UI thread; read through
    // AgentNotifications, possibly from another thread.
    @Volatile private var onConsole = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_console)
        // Keep the content clear of the system bars.
        findViewById<View>(android.R.id.content).padForSystemBars()
        // Without a URL extra the activity finishes before any view is wired; finish() returns
        // Unit, so the elvis expression still type-checks.
        url = intent.getStringExtra(EXTRA_URL) ?: return finish()
        CrashLog.note(this, "Console opened (localhost=${isLocalHttpAddress(url)})")
        // Remember what the page already committed across a rotation, and whether
        // the initial redirect is still in flight.
        base = Uri.parse(savedInstanceState?.getString("console_base") ?: url)
        issuer = savedInstanceState?.getString("oidc_issuer")
        apis = savedInstanceState?.getStringArrayList("oidc_apis") ?: listOf(url)
        // A recreated activity whose discovery finished never treats redirects as launch
        // redirects, because its base was already committed.
        openingConsole = savedInstanceState == null || issuer == null

        val web = findViewById<WebView>(R.id.web)
        this.web = web
        val progress = findViewById<ProgressBar>(R.id.progress)
        offline = findViewById(R.id.offline)
        val name = intent.getStringExtra(EXTRA_NAME) ?: (Uri.parse(url).host ?: url)
        findViewById<TextView>(R.id.current_server_name).text = name
        findViewById<TextView>(R.id.current_server_url).text = url
        findViewById<View>(R.id.server_switcher).apply {
            contentDescription = getString(R.string.switch_server_description, name, url)
            setOnClickListener { showServerPicker() }
        }
        findViewById<Button>(R.id.retry).setOnClickListener { retry() }
        findViewById<Button>(R.id.servers).setOnClickListener { showServers() }
        // Runs after base is set above, because the title falls back to base.host.
        resetOfflineTitle()
        // The callback registered here is unregistered in onDestroy.
        watchNetwork()

        if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true)
        // The console's session lives in this cookie jar; always keep cookies.
        CookieManager.getInstance().setAcceptCookie(true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Respect the page's own layout rather than desktop-width shrink-to-fit.
            textZoom = 100
            userAgentString = "$userAgentString AgentProxyAndroid/${BuildConfig.VERSION_NAME}"
        }
        // The first lambda reads onConsole each time it is called, so the notification bridge sees
        // which page is current; the second lambda tells the page to refresh.
        val notifications = AgentNotifications(this, url, name,
            { onConsole }, { notificationsChanged() })
        web.addJavascriptInterface(notifications, "AgentProxyNotifications")
        this.notifications = notifications

        // A download is handed to the system as a VIEW intent.
        web.setDownloadListener { loadUrl, _, _, _, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl)))
            } catch (e: ActivityNotFoundException) {
                // No app to take it.
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar hides only at 100, so a load stuck at 99 keeps it visible.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url
                // Sign-in navigations on the OIDC issuer stay inside the WebView.
                if (request.isForMainFrame && isOidcNavigation(apis, issuer, target.toString())) return false
                // Only a main-frame server redirect with no user gesture, while the console is
                // first opening, counts; a tapped link never moves base.
                val launchRedirect = openingConsole && request.isForMainFrame &&
                    request.isRedirect && !request.hasGesture()
                val sameOrigin = isInternalConsoleUrl(base.toString(), target.toString(),
                    launchRedirect = launchRedirect)
                if (sameOrigin) {
                    if (launchRedirect) {
                        // Later checks, and onConsole, compare against the redirected origin, and
                        // onSaveInstanceState keeps it.
                        base = target
                    }
                    // Console navigations stay inside; everything else opens in
                    // another app.
                    return false
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, target))
                } catch (e: ActivityNotFoundException) {
                    // No app to take it; drop the navigation.
                }
                // Returning true cancels the WebView's own load, whether or not another app took
                // the intent.
                return true
            }

            override fun onPageStarted(view: WebView, loadUrl: String, favicon: Bitmap?) {
                // Recomputed at every page start without the startup allowance, so only pages on
                // base count as the console.
                onConsole = isInternalConsoleUrl(base.toString(), loadUrl, launchRedirect = false)
                // While failed is set, the panel stays up even though the WebView begins loading
                // its error page.
                if (!failed) offline.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, loadUrl: String) {
                openingConsole = false
                // Trace: onReceivedError calls showOffline (failed true, panel shown), the error
                // page starts without hiding the panel and finishes here showing it, and then
                // failed is cleared so the next load starts clean.
                if (failed) offline.visibility = View.VISIBLE
                failed = false
                // Persist the session's cookies.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors in subresources are ignored; only the main document switches to the
                // offline panel.
                if (request.isForMainFrame) showOffline()
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // A 502 shows the offline panel, while a 404 is left for the page to display.
                if (request.isForMainFrame && errorResponse.statusCode >= 500) showOffline()
            }

            // A renderer dying tears down this WebView but not the whole process.
            // Returning true means it is handled, so only this console stops.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                android.util.Log.e("AgentProxyAndroid", "WebView renderer exited (crashed=${detail.didCrash()})")
                try {
                    CrashLog.record(this@ConsoleActivity, "WebView renderer exited (crashed=${detail.didCrash()})")
                } catch (e: Exception) {
                    // Logging is best effort.
                }
                // Take the dead WebView out of the hierarchy before destroying it.
                (view.parent as? ViewGroup)?.removeView(view)
                // Clearing the field turns the later web?. calls into no-ops and makes retry
                // recreate the activity.
                if (this@ConsoleActivity.web === view) this@ConsoleActivity.web = null
                view.destroy()
                openingConsole = false
                failed = true
                progress.visibility = View.GONE
                findViewById<TextView>(R.id.offline_title).text = getString(R.string.renderer_stopped)
                offline.visibility = View.VISIBLE
                return true
            }
        }

        // A restored WebView keeps its history and skips discovery, since issuer and apis come
        // from the bundle; without a discovered issuer the console is opened afresh.
        if (savedInstanceState != null && issuer != null) web.restoreState(savedInstanceState) else openConsole(url)
    }

    override fun onSaveInstanceState(outBundle: Bundle) {
        super.onSaveInstanceState(outBundle)
        outBundle.putString("console_base", base.toString())
        outBundle.putString("oidc_issuer", issuer)
        outBundle.putStringArrayList("oidc_apis", ArrayList(apis))
        // After a renderer death web is null, so only the fields above are saved.
        web?.saveState(outBundle)
    }

    @Deprecated("Back goes through the console's history first")
    override fun onBackPressed() {
        val web = this.web
        // Back walks the console's history first and leaves for the server list only when there is
        // nothing to go back to.
        if (web?.canGoBack() == true) web.goBack() else showServers()
    }

    override fun onPause() {
        // Cookies are flushed before pausing, so the session survives if the process is then
        // killed.
        CookieManager.getInstance().flush()
        web?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
        // Permission can change in Settings while the console is away.
        notificationsChanged()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The notification bridge matches requestCode to its own pending request.
        notifications?.answered(requestCode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val path = intent.getStringExtra(EXTRA_PATH)
        val web = this.web
        // In-place routing needs the same server, a live WebView, a path, and a path that
        // isConsolePath accepts; anything else recreates the activity.
        if (intent.getStringExtra(EXTRA_URL) == url && web != null && path != null &&
            isConsolePath(path)
        ) {
            // The console is already on this server; route in place by pushing the
            // quoted path and signalling a popstate.
            web.evaluateJavascript(
                "history.pushState(null, '', ${JSONObject.quote(path)}); " +
                    "window.dispatchEvent(new PopStateEvent('popstate'))",
                null,
            )
            return
        }
        // Recreate for an external target/server instead of accepting an
        // arbitrary loadUrl in this WebView.
        startActivity(Intent(this, ConsoleActivity::class.java).putExtras(intent))
        finish()
    }

    /** Ask the page to reread the native notification state after a change. */
    private fun notificationsChanged() {
        // AgentNotifications may trigger this off the UI thread, and WebView calls must run on the
        // UI thread.
        runOnUiThread {
            web?.evaluateJavascript(
                "window.dispatchEvent(new Event('${AgentNotifications.PERMISSION_EVENT}'))",
                null,
            )
        }
    }

    override fun onDestroy() {
        // Unregisters only a callback that watchNetwork actually registered.
        network?.let { callback ->
            getSystemService(android.net.ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback)
        }
        network = null
        // Same order as renderer death: detach the view, clear the field, then destroy it.
        web?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            web = null
            view.destroy()
        }
        super.onDestroy()
    }

    private fun showOffline() {
        // Setting failed makes onPageStarted and onPageFinished keep the panel visible for the
        // rest of this load.
        failed = true
        openingConsole = false
        offline.visibility = View.VISIBLE
    }

    private fun resetOfflineTitle() {
        findViewById<TextView>(R.id.offline_title).text =
            getString(R.string.offline_title, intent.getStringExtra(EXTRA_NAME) ?: base.host)
    }

    private fun retry() {
        // After a renderer death web is null, and a fresh activity replaces this one.
        if (web == null) {
            // A renderer death removes and destroys the old WebView. Replace the
            // Activity instead of recycling that instance for a startup load.
            startActivity(Intent(this, ConsoleActivity::class.java).putExtras(intent))
            finish()
            return
        }
        offline.visibility = View.GONE
        failed = false
        resetOfflineTitle()
        val web = this.web
        // With no issuer, discovery never succeeded, and with no web.url nothing has loaded, so
        // both cases rerun openConsole; otherwise the current page is reloaded.
        if (issuer == null || web == null || web.url == null) {
            openingConsole = true
            openConsole(url)
        } else web.reload()
    }

    /** While the offline panel is visible, retry as soon as a default network is available. */
    private fun watchNetwork() {
        val manager = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                runOnUiThread {
                    // Runs only while the panel is up and a live WebView exists, so after a
                    // renderer death the user must press retry.
                    if (!isFinishing && !isDestroyed && web != null &&
                        offline.visibility == View.VISIBLE) retry()
                }
            }
        }
        try {
            manager.registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so onDestroy has nothing to unregister when
            // it fails.
            network = callback
        } catch (e: RuntimeException) {
            // Watching the network is optional.
        }
    }

    /**
     * Discover the console's OIDC provider on a worker thread, then load the
     * page in the WebView.
     */
    private fun openConsole(url: String) {
        // Discovery does network I/O, so it runs on a plain thread, and its results are applied on
        // the UI thread.
        Thread {
            try {
                CrashLog.note(this, "Discovering console sign-in")
                val discovered = authIssuer(url)
                    ?: throw IOException(getString(R.string.signin_unavailable))
                CrashLog.note(this, "Console sign-in discovered")
                runOnUiThread {
                    // The activity may have finished while the worker thread ran; in that case its
                    // results are dropped.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    issuer = discovered.issuer
                    apis = discovered.apis
                    CrashLog.note(this, "Loading console WebView")
                    web?.loadUrl(url + (intent.getStringExtra(EXTRA_PATH)?.takeIf(::isConsolePath) ?: "/terminals"))
                }
            } catch (e: IOException) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    findViewById<TextView>(R.id.offline_title).text =
                        getString(R.string.signin_unavailable)
                    // The panel is shown without setting failed, and because it is visible, the
                    // network callback can trigger retry.
                    findViewById<View>(R.id.offline).visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun showServerPicker() {
        val store = ServerStore(this)
        val servers = store.all()
        // Each item shows the name and the address on two lines.
        val labels = servers.map { "${it.name}\n${it.url}" }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(R.string.switch_server)
            .setSingleChoiceItems(labels, servers.indexOfFirst { it.url == url }) { dialog, index ->
                dialog.dismiss()
                val server = servers[index]
                // Choosing the current server closes the dialog and keeps this console.
                if (server.url == url) return@setSingleChoiceItems
                // Only a different entry replaces this console; a no-op selection
                // keeps it.
                store.last = server.url
                startActivity(Intent(this, ConsoleActivity::class.java)
                    .putExtra(EXTRA_URL, server.url)
                    .putExtra(EXTRA_NAME, server.name))
                finish()
            }
            .setNeutralButton(R.string.manage_servers) { _, _ -> showServers() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showServers() {
        startActivity(Intent(this, ServersActivity::class.java)
            .putExtra(ServersActivity.EXTRA_STAY, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    companion object {
        /**
         * Intent extra keys: server address, display name, and the console path to open.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_NAME = "name"
        const val EXTRA_PATH = "path"
    }
}
