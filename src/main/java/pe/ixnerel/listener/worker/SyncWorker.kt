/*
 * Uploads the offline queue, oldest first. The first failed upload stops the run and asks for a
 * retry, so the rows left keep their order and none is lost.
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
        // Unpaired, there is no token to upload with; the rows wait for pairing
        if (ApiClient.getDeviceToken(applicationContext).isNullOrBlank()) return@withContext Result.success()
        for (p in dao.unsynced()) {
            if (!ApiClient.uploadPayment(applicationContext, p)) return@withContext Result.retry()
            dao.markSynced(p.id)
        }
        Result.success()
    }
}
