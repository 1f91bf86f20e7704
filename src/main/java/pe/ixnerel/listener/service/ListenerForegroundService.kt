/*
 * Keeps the process in the foreground, so the system does not stop it.
 */
package pe.ixnerel.listener.service

import android.app.Service
import android.content.Intent

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import pe.ixnerel.listener.R

class ListenerForegroundService : Service() {

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists makes no second one, so each start command
        // can repeat it; low importance keeps the ongoing notice quiet.
        val channel = NotificationChannelCompat.Builder("listener", NotificationManagerCompat.IMPORTANCE_LOW).setName("Lector de pagos").build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, "listener").setSmallIcon(R.drawable.ic_notification).setOngoing(true)
            .setContentTitle("Lector de pagos activo").setContentText("Escuchando Yape y Plin en segundo plano").build()
        // Without a type, the manifest's foregroundServiceType applies
        startForeground(1, notification)
        // START_STICKY asks the system to restart the service after killing it, with a null
        // intent, which this method never reads.
        return START_STICKY
    }
}
