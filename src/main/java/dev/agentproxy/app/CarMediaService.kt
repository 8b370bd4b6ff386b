/*
 * Presents agent sessions from saved servers as a browsable media tree for a car host and reads
 * them aloud with text-to-speech when an item is played. onLoadChildren builds the server and
 * session items and caches each item's spoken title and text in speech and its terminal target in
 * terminals. The MediaSession callbacks look those caches up by media id. Fetches run on one
 * worker thread and post their results to the main handler, where all mutable state is read and
 * written. Playing an item with a terminal target also starts a TerminalWatcher whose screen is
 * rendered into the session artwork.
 */
package dev.agentproxy.app

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.browse.MediaBrowser.MediaItem
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.service.media.MediaBrowserService
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.concurrent.Executors

class CarMediaService : MediaBrowserService() {
    /**
     * A single thread runs fetches one at a time, in the order they are submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending refresh runnable per parent id, so rescheduling replaces the
     * earlier one instead of stacking another.
     */
    private val refreshes = mutableMapOf<String, Runnable>()
    /**
     * Maps a media id to (title, spoken text). items() and message() fill it, and the play
     * callbacks read it.
     */
    private val speech = mutableMapOf<String, Pair<String, String>>()
    /**
     * Maps a media id to (server, remote session id), only for items that can be watched.
     */
    private val terminals = mutableMapOf<String, Pair<Server, String>>()
    private lateinit var session: MediaSession
    private lateinit var audio: AudioManager
    /**
     * Transient focus that allows ducking, requested just before each utterance and abandoned when
     * speech stops.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(speechAttributes).build()
    private var tts: TextToSpeech? = null
    /**
     * Stays false until the engine's init callback reports SUCCESS. Until then only the latest
     * requested item is parked in pendingSpeech.
     */
    private var ttsReady = false
    private var pendingSpeech: Pair<String, String>? = null
    private var poller: AttentionPoller? = null
    private var watcher: TerminalWatcher? = null
    private var art: Bitmap? = null
    private var nowTitle = ""
    private var nowSubtitle = ""
    /**
     * True while a redraw is scheduled, so a burst of updates inside REDRAW_MS yields one render.
     */
    private var redrawPending = false

    override fun onCreate() {
        super.onCreate()
        audio = getSystemService(AudioManager::class.java)
        session = MediaSession(this, "AgentSessions").apply {
            setCallback(Callbacks())
            setPlaybackState(state(PlaybackState.STATE_STOPPED))
        }
        sessionToken = session.sessionToken
        // Falls back to polling only when CarAlerts.start returns false.
        if (!CarAlerts.start(this)) poller = AttentionPoller(this).apply { start() }
    }

    override fun onDestroy() {
        poller?.stop()
        stopWatching()
        // A null token removes every queued refresh, redraw and posted result, so none of them
        // touches the released session.
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        tts?.shutdown()
        audio.abandonAudioFocusRequest(focus)
        session.release()
        super.onDestroy()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): BrowserRoot? {
        // Returning null refuses the browser connection.
        if (!trusted(clientPackageName, clientUid)) {
            Log.w(TAG, "Refused media browser client $clientPackageName")
            return null
        }
        // Requests for a recent-playback root get no root.
        if (rootHints?.getBoolean(BrowserRoot.EXTRA_RECENT) == true) return null
        // These extras ask the host to lay out both browsable and playable items as lists.
        return BrowserRoot(ROOT, Bundle().apply {
            putBoolean(CONTENT_STYLE_SUPPORTED, true)
            putInt(CONTENT_STYLE_BROWSABLE, CONTENT_STYLE_LIST)
            putInt(CONTENT_STYLE_PLAYABLE, CONTENT_STYLE_LIST)
        })
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        // The store is re-read on every load, so edits to saved servers appear on the next
        // refresh.
        val servers = ServerStore(this).all()
        if (parentId == ROOT) {
            if (servers.isEmpty()) {
                result.sendResult(mutableListOf(message(SETUP, getString(R.string.car_setup))))
                return
            }
            // Only the first MAX_SERVERS are listed; with 9 saved servers, 3 are hidden. Names and
            // hosts are cut to 64 characters.
            val items = servers.take(MAX_SERVERS).map { server ->
                MediaItem(MediaDescription.Builder()
                    .setMediaId(SERVER + server.url)
                    .setTitle(server.name.take(64))
                    .setSubtitle(server.host.take(64))
                    .build(),
                    MediaItem.FLAG_BROWSABLE)
            }.toMutableList()
            if (!CarAlerts.enabled(this)) {
                // Inserted at index 0 so the notice appears above the servers.
                items.add(0, message(NOTIFICATIONS, getString(R.string.car_notifications_off)))
            }
            result.sendResult(items)
            return
        }
        // Matches the "server|" prefix plus url. An id whose server has since been removed falls
        // back to the setup message.
        val server = servers.firstOrNull { SERVER + it.url == parentId }
        if (server == null) {
            result.sendResult(mutableListOf(message(SETUP, getString(R.string.car_setup))))
            return
        }
        // Detaching lets the result be sent later, from the main thread, after the worker fetch.
        result.detach()
        worker.execute {
            val sessions = fetchSessions(server)
            main.post {
                result.sendResult(items(server, sessions))
                // Each delivered list schedules another notifyChildrenChanged. The host then
                // reloads, which reschedules, so the list keeps refreshing while the host keeps
                // loading it.
                scheduleRefresh(parentId)
            }
        }
    }

    private fun trusted(packageName: String, uid: Int): Boolean {
        // Calls from this app's own uid are always accepted.
        if (uid == Process.myUid()) return true
        val packages = packageManager.getPackagesForUid(uid)
        // The claimed package must belong to the calling uid, so a caller cannot pass another
        // app's package name.
        if (packages?.contains(packageName) != true) return false
        if (packageName != AUTO_PACKAGE) return false
        // A lookup that throws counts as a refusal.
        return runCatching {
            packageManager.hasSigningCertificate(
                packageName,
                AUTO_CERT,
                PackageManager.CERT_INPUT_SHA256,
            )
        }.getOrDefault(false)
    }

    private fun scheduleRefresh(parentId: String) {
        // Cancels any pending refresh for the same id first.
        refreshes.remove(parentId)?.let(main::removeCallbacks)
        val refresh = Runnable {
            // Removes itself before firing, so the map holds only runnables that have not run yet.
            refreshes.remove(parentId)
            notifyChildrenChanged(parentId)
        }
        refreshes[parentId] = refresh
        main.postDelayed(refresh, REFRESH_MS)
    }

    /**
     * A failed fetch collapses to one error item, and an empty list to one empty item.
     */
    private fun items(server: Server, value: SessionFetch): MutableList<MediaItem> {
        val sessions = when (value) {
            is SessionFetch.Failed -> return mutableListOf(message(ERROR + server.url, getString(value.message)))
            is SessionFetch.Loaded -> value.sessions
        }
        if (sessions.isEmpty()) {
            return mutableListOf(message(EMPTY + server.url, getString(R.string.car_empty)))
        }
        val items = mutableListOf<MediaItem>()
        // Counts cover every session, not just the displayed ones. For example, 10 sessions with 4
        // ended give active 6, ended 4, while only 8 rows are shown.
        val active = sessions.count { !it.ended }
        val ended = sessions.size - active
        items.add(message(
            OVERVIEW + server.url,
            getString(R.string.car_overview, active, ended),
            server.name.take(64),
        ))
        sessions.take(MAX_SESSIONS).forEachIndexed { index, item ->
            val status = getString(
                when {
                    // failed is tested first, so a session that failed and also ended shows the
                    // error status.
                    item.failed -> R.string.car_error
                    item.ended -> R.string.car_ended
                    else -> R.string.car_open
                },
            )
            // Blank parts are dropped, so client "cli" with a blank project gives the title "cli"
            // without a dash.
            val title = listOf(item.client, item.project)
                .filter(String::isNotBlank)
                .joinToString(" - ").take(64)
            val current = getString(R.string.car_session_status, status, item.requests)
            val subtitle = listOf(current, item.model.take(64))
                .filter(String::isNotBlank).joinToString(" · ")
            // The spoken text uses the untruncated client and model, substitutes car_no_project
            // for a blank project, and appends the model sentence only when a model is set.
            val spoken = getString(
                R.string.car_session_spoken,
                item.client,
                item.project.ifBlank { getString(R.string.car_no_project) },
                status,
                item.requests,
            ) +
                if (item.model.isBlank()) "" else " " + getString(R.string.car_model_spoken, item.model)
            // Ids are positional, so a refresh overwrites the cache entry for the same slot. When
            // the new session in a slot has a blank id, its old terminal mapping is removed.
            val id = SESSION + index + "|" + server.url
            speech[id] = title to spoken
            if (item.id.isBlank()) terminals.remove(id) else terminals[id] = server to item.id
            items.add(MediaItem(MediaDescription.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .build(),
                MediaItem.FLAG_PLAYABLE))
        }
        return items
    }

    /**
     * Without a title, text serves as both title and spoken text. With a title, text becomes the
     * subtitle and is what gets spoken.
     */
    private fun message(id: String, text: String, title: String? = null): MediaItem {
        speech[id] = (title ?: text) to text
        return MediaItem(MediaDescription.Builder()
            .setMediaId(id)
            .setTitle(title ?: text)
            .apply { if (title != null) setSubtitle(text) }
            .build(),
            MediaItem.FLAG_PLAYABLE)
    }

    private fun speak(item: Pair<String, String>) {
        // The engine is created on first use. Its init callback is posted to main so that ttsReady
        // and pendingSpeech change only on the main thread.
        val speaker = tts ?: TextToSpeech(this) { status ->
            main.post {
                ttsReady = status == TextToSpeech.SUCCESS
                val pending = pendingSpeech
                pendingSpeech = null
                // A failed init stops playback and releases focus instead of leaving the session
                // in the playing state, and drops the engine so the next play creates a new one.
                if (ttsReady && pending != null) speak(pending) else if (!ttsReady) {
                    stopSpeaking()
                    tts?.shutdown()
                    tts = null
                }
            }
        }.also { created ->
            created.setAudioAttributes(speechAttributes)
            created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                    main.post(::stopSpeaking)
                }
                @Deprecated("Required override")
                override fun onError(utteranceId: String?) {
                    main.post(::stopSpeaking)
                }
            })
            tts = created
        }
        // While a terminal is watched, watch() has already published metadata with art. Publishing
        // here with a null picture would replace it.
        if (watcher == null) publish(item.first, item.second, null)
        session.isActive = true
        session.setPlaybackState(state(PlaybackState.STATE_PLAYING))
        // Focus is requested only when the engine can actually speak.
        if (!ttsReady) {
            pendingSpeech = item
            return
        }
        audio.requestAudioFocus(focus)
        // QUEUE_FLUSH cuts off any utterance still playing.
        speaker.speak(item.second, TextToSpeech.QUEUE_FLUSH, null, "session")
    }

    private fun stopSpeaking() {
        pendingSpeech = null
        tts?.stop()
        audio.abandonAudioFocusRequest(focus)
        // While a watcher runs, the state stays playing after speech ends, so the terminal view
        // continues.
        if (watcher == null) session.setPlaybackState(state(PlaybackState.STATE_STOPPED))
    }

    private fun publish(title: String, subtitle: String, picture: Bitmap?) {
        nowTitle = title
        nowSubtitle = subtitle
        session.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.car_media_name))
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
            .apply {
                picture?.let {
                    putBitmap(MediaMetadata.METADATA_KEY_ART, it)
                    putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it)
                }
            }
            .build())
    }

    /**
     * Stops any previous watcher so only one is live, then shows placeholder art until output
     * arrives.
     */
    private fun watch(server: Server, sessionId: String, title: String, subtitle: String) {
        stopWatching()
        art = TerminalArt.message(getString(R.string.car_terminal_connecting))
        publish(title, subtitle, art)
        session.isActive = true
        session.setPlaybackState(state(PlaybackState.STATE_PLAYING))
        // Declared before assignment so the callback can capture its own watcher. changed() uses
        // it to drop posts from a replaced watcher.
        lateinit var source: TerminalWatcher
        source = TerminalWatcher(server, sessionId) { value ->
            main.post { changed(source, value) }
        }
        watcher = source
        source.start()
    }

    private fun changed(source: TerminalWatcher, value: TerminalWatcher.State) {
        // Updates from a watcher that is no longer current are ignored.
        if (watcher !== source) return
        when (value) {
            is TerminalWatcher.State.Connecting -> Unit
            is TerminalWatcher.State.Problem -> {
                art = TerminalArt.message(getString(value.message))
                publish(nowTitle, nowSubtitle, art)
            }
            is TerminalWatcher.State.Updated -> if (!redrawPending) {
                redrawPending = true
                main.postDelayed({ redraw(source) }, REDRAW_MS)
            }
        }
    }

    private fun redraw(source: TerminalWatcher) {
        redrawPending = false
        if (watcher !== source) return
        // Renders while holding source.screen's monitor, so any code synchronizing on that object
        // cannot change it mid-render.
        val bitmap = synchronized(source.screen) { TerminalArt.render(source.screen) }
        art = bitmap
        publish(nowTitle, nowSubtitle, art)
    }

    /**
     * A redraw that is already posted still runs, but it returns at its identity check because
     * watcher is now null.
     */
    private fun stopWatching() {
        watcher?.stop()
        watcher = null
        art = null
        redrawPending = false
    }

    /**
     * The same five actions are advertised in every state. Position is unknown and the speed is 1.
     */
    private fun state(value: Int) = PlaybackState.Builder()
        .setActions(
            PlaybackState.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackState.ACTION_PLAY_FROM_SEARCH or
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_STOP,
        )
        .setState(value, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
        .build()

    private inner class Callbacks : MediaSession.Callback() {
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            // Ids that were never cached by a load are ignored.
            val item = speech[mediaId] ?: return
            // Items without a terminal mapping end any current watch before speaking.
            terminals[mediaId]?.let { watch(it.first, it.second, item.first, item.second) }
                ?: stopWatching()
            speak(item)
        }

        override fun onPlay() {
            // mutableMapOf keeps insertion order, so this replays the entry whose key was inserted
            // most recently, or a generic hint when nothing is cached.
            speak(speech.entries.lastOrNull()?.value
                ?: (getString(R.string.car_media_name) to getString(R.string.car_media_hint)))
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            val servers = ServerStore(this@CarMediaService).all()
            val wanted = query.orEmpty().trim()
            // Case-insensitive substring match on the name. A blank query or no match falls back
            // to the first server.
            val server = servers.firstOrNull {
                wanted.isNotEmpty() && it.name.contains(wanted, ignoreCase = true)
            } ?: servers.firstOrNull()
            if (server == null) {
                speak(getString(R.string.car_media_name) to getString(R.string.car_setup))
                return
            }
            worker.execute {
                val value = fetchSessions(server)
                val message = when (value) {
                    is SessionFetch.Failed -> getString(value.message)
                    is SessionFetch.Loaded -> {
                        val active = value.sessions.count { !it.ended }
                        val ended = value.sessions.size - active
                        getString(R.string.car_overview, active, ended)
                    }
                }
                main.post {
                    // The title is cut to 64 characters, while the spoken text keeps the full
                    // name.
                    speak(server.name.take(64) to (server.name + ". " + message))
                }
            }
        }

        // Pause and stop both end the watch before speech, so the stop state is not overridden by
        // an active watcher.
        override fun onPause() {
            stopWatching()
            stopSpeaking()
        }

        override fun onStop() {
            stopWatching()
            stopSpeaking()
        }
    }

    private companion object {
        const val TAG = "CarMedia"
        const val AUTO_PACKAGE = "com.google.android.projection.gearhead"
        /**
         * Interval between list refreshes, in milliseconds.
         */
        const val REFRESH_MS = 15_000L
        // Coalesce terminal output bursts into one redraw.
        const val REDRAW_MS = 2_000L
        const val ROOT = "root"
        const val MAX_SERVERS = 6
        /**
         * Upper limit on session rows per server. The overview counts are not limited.
         */
        const val MAX_SESSIONS = 8
        /**
         * The prefixes are concatenated directly with a server url, so item ids can be parsed by
         * prefix.
         */
        const val SERVER = "server|"
        const val SESSION = "session|"
        const val OVERVIEW = "overview|"
        const val SETUP = "setup"
        const val NOTIFICATIONS = "notifications"
        const val EMPTY = "empty|"
        const val ERROR = "error|"

        const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        const val CONTENT_STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        const val CONTENT_STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        const val CONTENT_STYLE_LIST = 1
        // SHA-256 digest of the Android Auto signing certificate.
        val AUTO_CERT =
            "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf"
                .chunked(2)
                .map { it.toInt(16).toByte() }
                .toByteArray()
        /**
         * Shared by the TTS engine and the focus request, so both declare the same usage and
         * content type.
         */
        val speechAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
}
