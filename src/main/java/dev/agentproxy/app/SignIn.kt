package dev.agentproxy.app

/** An issuer to sign in with, and the APIs that sign-in covers. */
data class SignIn(val issuer: String, val apis: List<String>)
