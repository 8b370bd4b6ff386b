/*
 * Decides whether a URL may be opened as an in-app console navigation and whether an address may
 * serve as an auth endpoint. Every function parses its strings with java.net.URI and returns false
 * on a parse failure or when user info is present. isOidcNavigation first limits plain HTTP to an
 * all-localhost setup, then defers to isInternalConsoleUrl for the issuer's origin or, for the two
 * auth paths only, any configured API origin.
 */
package dev.agentproxy.app

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Allows navigation to the issuer's console origin or to a configured API's OIDC login and callback paths. */
fun isOidcNavigation(apis: List<String>, issuer: String?, target: String): Boolean {
    // Without an issuer, no navigation is allowed.
    if (issuer == null) return false
    val destination = try {
        URI(target)
    } catch (exception: URISyntaxException) {
        return false
    }
    if (destination.rawUserInfo != null) return false
    // A non-HTTPS target is only allowed when the target, the issuer and at least one API are all
    // localhost HTTP addresses.
    if (destination.scheme != "https") {
        if (!isLocalHttpAddress(target) || !isLocalHttpAddress(issuer)) return false
        if (apis.none { isLocalHttpAddress(it) }) return false
    }
    // launchRedirect is false, so the strict same-origin comparison applies.
    if (isInternalConsoleUrl(issuer, target, launchRedirect = false)) return true
    // The path must match exactly; a query string does not affect this check because URI.path
    // excludes it.
    if (destination.path !in listOf("/api/auth/login", "/api/auth/callback")) return false
    return apis.any { isInternalConsoleUrl(it, target, launchRedirect = false) }
}

/** Recognizes only a plain HTTP localhost address without user info. */
fun isLocalHttpAddress(address: String): Boolean {
    val uri = try {
        URI(address)
    } catch (exception: URISyntaxException) {
        return false
    }
    return uri.scheme == "http" && uri.host?.equals("localhost", ignoreCase = true) == true && uri.rawUserInfo == null
}

/** Accepts HTTPS auth addresses, or a localhost HTTP address when a local server is allowed. */
fun isAllowedAuthAddress(address: String, localServer: Boolean): Boolean {
    val uri = try {
        URI(address)
    } catch (exception: URISyntaxException) {
        return false
    }
    // A query or fragment in an auth address is rejected outright, as is a missing or empty host.
    if (uri.host.isNullOrEmpty() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return false
    return uri.scheme == "https" || (localServer && isLocalHttpAddress(address))
}

/** Checks whether target lies on the same console origin as source (allowing an HTTP to HTTPS upgrade). */
fun isInternalConsoleUrl(source: String, target: String, launchRedirect: Boolean): Boolean {
    val base = try {
        URI(source)
    } catch (exception: URISyntaxException) {
        return false
    }
    val destination = try {
        URI(target)
    } catch (exception: URISyntaxException) {
        return false
    }
    val host = destination.host ?: return false
    if (destination.rawUserInfo != null) return false
    val targetScheme = destination.scheme?.lowercase(Locale.ROOT) ?: return false
    // In launch-redirect mode, any HTTPS target with a host passes, whatever the source.
    if (launchRedirect && targetScheme == "https") return true
    if (!host.equals(base.host, ignoreCase = true)) return false

    val sourceScheme = base.scheme?.lowercase(Locale.ROOT) ?: return false
    val sourcePort = if (base.port >= 0) base.port else if (sourceScheme == "https") 443 else 80
    val targetPort = if (destination.port >= 0) destination.port else if (targetScheme == "https") 443 else 80
    return if (sourceScheme == targetScheme) {
        // With the same scheme on both sides, only http or https is accepted, and the ports must
        // match.
        targetScheme in listOf("http", "https") && sourcePort == targetPort
    } else {
        sourceScheme == "http" && targetScheme == "https" && (
            sourcePort == targetPort || (sourcePort == 80 && targetPort == 443)
        )
    }
}
