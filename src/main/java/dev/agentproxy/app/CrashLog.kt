/*
 * Keeps one rolling diagnostic text file in app-private storage. Each entry holds a timestamp, a
 * build and API line, the event and an optional stack trace. note wraps record so callers can log
 * without handling I/O errors.
 */
package dev.agentproxy.app

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.Date

object CrashLog {
    private const val FILE = "app-log.txt"
    private const val MAX_CHARS = 128_000

    /**
     * Returns null until the first record call has created the file.
     */
    fun latest(context: Context): File? = File(context.filesDir, FILE).takeIf { it.isFile }

    /**
     * Serializes the read-append-write cycle within the process so concurrent records don't lose
     * entries.
     */
    @Synchronized
    @Throws(IOException::class)
    fun record(context: Context, event: String, error: Throwable? = null) {
        val report = buildString {
            append(Date()).append('\n')
            append("AI Control Mesh ${BuildConfig.VERSION_NAME}; Android API ${Build.VERSION.SDK_INT}\n")
            append(event).append('\n')
            if (error != null) append(error.stackTraceToString())
        }
        val file = File(context.filesDir, FILE)
        val previous = if (file.isFile) file.readText() else ""
        // The whole file is rewritten and only the last 128,000 characters are kept, so the oldest
        // text is dropped, possibly mid-line.
        file.writeText((previous + report + '\n').takeLast(MAX_CHARS))
    }

    /** Best-effort variant of record that ignores any failure. */
    fun note(context: Context, event: String) {
        try {
            // Only Exception is caught; an Error from record still propagates.
            record(context, event)
        } catch (exception: Exception) {
        }
    }
}
