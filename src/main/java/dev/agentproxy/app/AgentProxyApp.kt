/*
 * Installs a process-wide handler at startup that records any uncaught exception with CrashLog,
 * ignoring failures in the recording. It then passes the exception to the earlier handler or kills
 * the process, and notes that the app started.
 */
package dev.agentproxy.app

import android.app.Application

class AgentProxyApp : Application() {
  override fun onCreate() {
    super.onCreate()

    // Crash forensics comes before anything that could throw.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching { CrashLog.record(this, "Uncaught exception on ${thread.name}", error) }
      // Hand over to the previous handler, or end the process if there is none.
      if (previous != null) previous.uncaughtException(thread, error)
      else android.os.Process.killProcess(android.os.Process.myPid())
    }
    CrashLog.note(this, "App started")
  }
}
