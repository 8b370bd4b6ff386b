/*
 * Foreground service whose onCreate() creates the channels, shows an ongoing notification, starts
 * an AttentionPoller and observes the car connection type. It stops after a NOT_CONNECTED that
 * follows a projection, or after 120 s if projection was never seen. onDestroy() removes the
 * timeout and the observer and stops the poller.
 */
package dev.agentproxy.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.car.app.connection.CarConnection
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer

/**
 * Foreground service that polls for waiting agents while Android Auto is
 * connected, and stops once the car disconnects or never connects at all.
 */
class CarAlertService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var poller: AttentionPoller
    private lateinit var connection: CarConnection
    /**
     * Set only by projection, so a NOT_CONNECTED reported before any car connects does not stop
     * the service.
     */
    private var seenCar = false

    private val watch = Observer<Int> { type ->
        when (type) {
            CarConnection.CONNECTION_TYPE_PROJECTION -> seenCar = true
            CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> if (seenCar) stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        CarAlerts.channels(this)
        val note = NotificationCompat.Builder(this, CarAlerts.WATCH_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.car_watching))
            .setOngoing(true)
            .build()
        startForeground(CarAlerts.WATCH_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        poller = AttentionPoller(this)
        poller.start()
        connection = CarConnection(this)
        // observeForever is bound to no lifecycle, so onDestroy() must remove the observer.
        connection.type.observeForever(watch)
        // Never connected to a car: don't idle forever holding a foreground service.
        main.postDelayed({ if (!seenCar) stopSelf() }, 120_000)
    }

    /**
     * If the system kills the service, it is not restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancels the 120 s timeout so it cannot call stopSelf() after the service is destroyed.
        main.removeCallbacksAndMessages(null)
        connection.type.removeObserver(watch)
        poller.stop()
        super.onDestroy()
    }
}
