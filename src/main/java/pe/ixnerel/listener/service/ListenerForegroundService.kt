/*
 * Keeps the process in the foreground, so the system does not stop it, behind an ongoing
 * notification.
 */
package pe.ixnerel.listener.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat

import pe.ixnerel.listener.R

class ListenerForegroundService : Service() {

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel("listener", "Lector de pagos", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, "listener")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Lector de pagos activo")
            .setContentText("Escuchando Yape y Plin en segundo plano")
            .setOngoing(true)
            .build()
        // From API 29 on, the type must match the manifest's foregroundServiceType
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }
        return START_STICKY
    }
}
