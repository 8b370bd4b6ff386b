/*
 * Represents the three outcomes of checking a server: online, answering but not a server, or
 * unreachable.
 */
package dev.agentproxy.app

sealed class Check {
    data class Online(val signIn: Boolean, val version: String?) : Check() {
        val updateAvailable: Boolean
            get() = version != null && version != "2.1.70+ci.20261201153800.g8b8e3ed"
    }
    data class NotAServer(val status: Int) : Check()
    data class Unreachable(val reason: String) : Check()
}
