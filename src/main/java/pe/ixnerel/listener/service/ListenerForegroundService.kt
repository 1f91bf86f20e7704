/*
 * Keeps the process in the foreground, so the system does not stop it, behind an ongoing
 * notification.
 */
package pe.ixnerel.listener.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import pe.ixnerel.listener.R

class ListenerForegroundService : Service() {

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannelCompat.Builder("listener", NotificationManagerCompat.IMPORTANCE_LOW).setName("Lector de pagos").build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, "listener").setSmallIcon(R.drawable.ic_notification).setOngoing(true)
            .setContentTitle("Lector de pagos activo").setContentText("Escuchando Yape y Plin en segundo plano").build()
        // From API 29 on, the type must match the manifest's foregroundServiceType
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, notification)
        return START_STICKY
    }
}
