/*
 * The car app that Android Auto binds: each session opens on CarServersScreen. Only the Android
 * Auto host that CarMediaService also trusts may bind it.
 */
package dev.agentproxy.app

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class CarScreenService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.Builder(this)
        .addAllowedHost(
            "com.google.android.projection.gearhead",
            "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf",
        )
        .build()

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen = CarServersScreen(carContext)
    }
}
