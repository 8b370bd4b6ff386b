/*
 * Car app screen listing the saved servers; tapping one pushes the sessions screen for that
 * server. With no servers, it shows a setup message instead.
 */
package dev.agentproxy.app

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

internal class CarServersScreen(context: CarContext) : Screen(context) {
    override fun onGetTemplate(): Template {
        // Servers are read from the store each time the host asks for the template.
        val servers = ServerStore(carContext).all()
        if (servers.isEmpty()) {
            return MessageTemplate.Builder(carContext.getString(R.string.car_setup))
                .setTitle(carContext.getString(R.string.car_servers))
                .setHeaderAction(Action.APP_ICON)
                .build()
        }
        val list = ItemList.Builder()
        // Only the first six servers are listed, and titles and host texts are cut to 64
        // characters; servers beyond the sixth do not appear.
        servers.take(6).forEach { server ->
            list.addItem(
                Row.Builder()
                    .setTitle(server.name.take(64))
                    .addText(server.host.take(64))
                    .setOnClickListener {
                        screenManager.push(CarSessionsScreen(carContext, server))
                    }
                    .build(),
            )
        }
        return ListTemplate.Builder()
            .setTitle(carContext.getString(R.string.car_servers))
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(list.build())
            .build()
    }
}
