/*
 * Every 15 minutes, the connection test's report to the shop's server.
 */
package pe.ixnerel.listener.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pe.ixnerel.listener.data.LocalDatabase
import pe.ixnerel.listener.network.ApiClient
import pe.ixnerel.listener.util.DeviceStatus

class HeartbeatWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // An unpaired device has nobody to report to, so the run ends as a success rather than
        // retrying.
        if (ApiClient.getDeviceToken(ctx).isNullOrBlank()) return@withContext Result.success()
        val pending = LocalDatabase.getInstance(ctx).pendingDao().countUnsynced()
        val sent = ApiClient.sendHeartbeat(ctx, DeviceStatus.readBatteryPct(ctx), ApiClient.isListenerEnabled(ctx), DeviceStatus.isNotificationAccessGranted(ctx), pending)
        // retry puts the work back under WorkManager's backoff, which the test sees as ENQUEUED
        // once the server is down.
        if (sent) Result.success() else Result.retry()
    }
}
