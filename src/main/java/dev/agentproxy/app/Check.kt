/*
 * Represents the three outcomes of checking a server: online, answering but not a server, or
 * unreachable.
 */
package dev.agentproxy.app

sealed class Check {
    data class Online(val signIn: Boolean, val version: String?) : Check() {
        val updateAvailable: Boolean
            get() = version != null && version != BuildConfig.VERSION_NAME
    }
    data class NotAServer(val status: Int) : Check()
    data class Unreachable(val reason: String) : Check()
}
