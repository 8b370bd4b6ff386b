/*
 * Either a loaded list of sessions or a failure carrying an integer message.
 */
package dev.agentproxy.app

/** The outcome of one fetch of the sessions. */
sealed class SessionFetch {
    data class Loaded(val sessions: List<CarSessionData>) : SessionFetch()
    data class Failed(val message: Int) : SessionFetch()
}
