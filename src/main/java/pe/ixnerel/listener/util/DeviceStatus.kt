/*
 * The phone's state that the screen and the heartbeat report.
 */
package pe.ixnerel.listener.util

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager

import androidx.core.app.NotificationManagerCompat

object DeviceStatus {

    /**
     * The current charge as an integer percent, read from the battery property rather than a
     * broadcast.
     */
    fun readBatteryPct(ctx: Context) =
        ctx.getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    /**
     * True only when the system's list of enabled listeners contains this package.
     */
    fun isNotificationAccessGranted(ctx: Context) =
        NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)

    fun isBatteryExempted(ctx: Context) =
        ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)
}
