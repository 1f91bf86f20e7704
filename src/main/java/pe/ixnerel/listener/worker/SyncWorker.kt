/*
 * Uploads the offline queue; a failed upload stops the run and asks for a retry.
 */
package pe.ixnerel.listener.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pe.ixnerel.listener.data.LocalDatabase
import pe.ixnerel.listener.network.ApiClient

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val dao = LocalDatabase.getInstance(applicationContext).pendingDao()
        // Unpaired, the rows wait for a token
        if (ApiClient.getDeviceToken(applicationContext).isNullOrBlank()) return@withContext Result.success()
        for (p in dao.unsynced()) {
            if (!ApiClient.uploadPayment(applicationContext, p)) return@withContext Result.retry()
            dao.markSynced(p.id)
        }
        Result.success()
    }
}
