/*
 * Carries notification requests from the page in a WebView to Android notifications. The page
 * calls permission(), requestPermission() and show() through the JavaScript bridge, and changed()
 * tells it when the permission state may have moved. The hosting activity must pass its permission
 * results to answered(), which stores the ASKED flag. permission() reads that flag to tell a user
 * who has never been asked from one who has denied for good. The notification channel is created
 * at construction, before show() can post to it.
 */
package dev.agentproxy.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface

/**
 * Native phone notifications for the embedded console.
 *
 * Android WebViews deny the Notification API, so this bridge carries
 * "agent needs attention" events from the page to posted notifications.
 * The page decides *when* to notify; consent is asked for explicitly and
 * denials are honoured.
 */
class AgentNotifications(
    private val activity: Activity,
    private val serverUrl: String,
    private val serverName: String,
    private val onConsole: () -> Boolean,
    private val changed: () -> Unit
) {
    /**
     * If the manager is null, permission() never reports "granted", so show() returns false before
     * it builds anything.
     */
    private val manager = activity.getSystemService(NotificationManager::class.java)
    private val prefs: SharedPreferences =
        activity.getSharedPreferences("notifications", Context.MODE_PRIVATE)

    init {
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                activity.getString(R.string.notify_channel),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = activity.getString(R.string.notify_channel_description)
            }
        )
    }

    /** The notification permission state in the page's terms: granted, denied or default. */
    @JavascriptInterface
    fun permission(): String = when {
        // Enabled notifications count as granted on every SDK level, even where no runtime
        // permission exists.
        manager?.areNotificationsEnabled() == true -> "granted"
        // Below API 33 there is no runtime prompt, so disabled notifications can only be turned
        // back on in settings; "denied" sends requestPermission() there.
        Build.VERSION.SDK_INT < 33 -> "denied"
        // After a permanent denial the dialog can't be shown again; shouldShowRationale
        // is false then, which maps to "denied" so the settings page can send the user
        // to the system UI instead of re-prompting uselessly.
        prefs.getBoolean(ASKED, false) && !activity.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS
        ) -> "denied"
        else -> "default"
    }

    /**
     * Asks for the permission when it can still be asked, otherwise opens the
     * app's notification settings.
     */
    @JavascriptInterface
    fun requestPermission() {
        // Requests are ignored while onConsole() reports false.
        if (!onConsole()) return
        // Bridge methods run on a WebView thread, not the main thread; the permission dialog and
        // the settings activity are started on the UI thread.
        activity.runOnUiThread {
            if (permission() == "default" && Build.VERSION.SDK_INT >= 33) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST
                )
            } else if (permission() == "denied") {
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                )
            } else {
                // The permission is already granted, so there is nothing to ask; the page is only
                // told to re-read the state.
                changed()
            }
        }
    }

    /** The system's answer to the permission request. */
    fun answered(requestCode: Int) {
        // Request codes other than REQUEST belong to other callers and are left alone.
        if (requestCode != REQUEST) return
        // Once ASKED is set, a false rationale means "denied for good" rather than "never asked".
        // For example, a user who dismissed the prompt twice now reads as "denied".
        prefs.edit().putBoolean(ASKED, true).apply()
        changed()
    }

    /**
     * Posts only when onConsole() is true, permission is granted and path passes isConsolePath; it
     * returns whether the post went through. Tapping the notification opens ConsoleActivity for
     * this server at that path.
     */
    @JavascriptInterface
    fun show(title: String, body: String, tag: String, path: String): Boolean {
        if (!onConsole() || permission() != "granted" || !isConsolePath(path)) return false

        // CLEAR_TOP with SINGLE_TOP makes an existing ConsoleActivity on top receive the intent
        // instead of a second copy being stacked.
        val open = Intent(activity, ConsoleActivity::class.java)
            .putExtra(ConsoleActivity.EXTRA_URL, serverUrl)
            .putExtra(ConsoleActivity.EXTRA_NAME, serverName)
            .putExtra(ConsoleActivity.EXTRA_PATH, path)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The key is both the notification tag and the source of the request code. A repeat of the
        // same server and tag replaces the earlier notification, and FLAG_UPDATE_CURRENT swaps in
        // the new path extra.
        val key = "$serverUrl#$tag"
        val pending = PendingIntent.getActivity(
            activity,
            key.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Page text is capped at 200 characters for the title, 500 for the collapsed body and 2000
        // for the expanded body.
        val notification = Notification.Builder(activity, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.take(200))
            .setContentText(body.take(500))
            .setStyle(Notification.BigTextStyle().bigText(body.take(2000)))
            .setSubText(serverName)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()

        // One notification per server and tag: a new prompt updates in place.
        return try {
            // Because ID is fixed, only the tag separates one notification from another.
            manager?.notify(key, ID, notification)
            true
        } catch (_: SecurityException) {
            // Permission raced away between the check and the post.
            false
        }
    }

    companion object {
        const val CHANNEL = "agents"
        const val PERMISSION_EVENT = "agentproxy-notifications"
        const val REQUEST = 41
        private const val ASKED = "asked"
        private const val ID = 1
    }
}

/** A server may not choose where the app navigates. */
fun isConsolePath(path: String): Boolean =
    path.startsWith("/") && !path.startsWith("//") && '\\' !in path && path.length <= 512 &&
        path.all { !it.isWhitespace() && !it.isISOControl() }
