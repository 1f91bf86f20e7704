/*
 * While the listener is on, queues each Yape or Plin payment received and has SyncWorker upload it.
 */
package pe.ixnerel.listener.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import pe.ixnerel.listener.data.LocalDatabase
import pe.ixnerel.listener.data.PendingPayment
import pe.ixnerel.listener.network.ApiClient
import pe.ixnerel.listener.worker.SyncWorker

class IxnerelNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!ApiClient.isListenerEnabled(this)) return
        val extras = sbn.notification.extras
        // The title and the long text (or the short text if there is no long text) are joined with
        // a space, so one pattern can match across them.
        val text = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT),
        ).joinToString(" ")
        // Any other package returns here, as does a bank notification that does not mention plin.
        val app = when {
            sbn.packageName == YAPE -> "yape"
            // Plin lives in banks' apps, which notify of other things too
            sbn.packageName in PLIN_BANKS && text.contains("plin", ignoreCase = true) -> "plin"
            else -> return
        }
        if (!RECEIVED.containsMatchIn(text)) return
        // Thousands commas are removed before parsing, so "S/ 1,200.00" gives 1200.0; with no
        // amount, nothing is queued.
        val amount = AMOUNT.find(text)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull() ?: return
        // The name before "te envió" is tried first, then one after "de"; for "Juan Pérez te envió
        // S/ 25.50" this gives "Juan Pérez", and with neither match the sender is null.
        val sender = (SENDER_BEFORE.find(text) ?: SENDER_AFTER.find(text))?.groupValues?.get(1)?.trim()
        LocalDatabase.getInstance(this).pendingDao().insert(PendingPayment(app, amount, sender, text, sbn.postTime))
        // Each payment enqueues its own run, and each run uploads every row that is still
        // unsynced.
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequestBuilder<SyncWorker>().build())
    }

    private companion object {
        const val YAPE = "com.bcp.innovacxion.yapeapp"

        val PLIN_BANKS = setOf("pe.com.interbank.mobilebanking", "com.bbva.nxt_peru", "pe.com.scotiabank.blpm.android.client")

        // Only money coming in counts; "enviaste" and "pagaste" are the shop's own payments
        val RECEIVED = Regex("te envi[oó]|recibiste", RegexOption.IGNORE_CASE)
        val AMOUNT = Regex("""S/\.?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""")
        val SENDER_BEFORE = Regex("""([\p{L} .]+?) te envi[oó]""", RegexOption.IGNORE_CASE)
        /**
         * Matches lazily up to " por", " con", a period, a comma or the end, so "…S/ 1,200.00 de
         * Ana Ruiz" gives "Ana Ruiz".
         */
        val SENDER_AFTER = Regex("""\bde ([\p{L} .]+?)(?: por| con|[.,]|$)""")
    }
}
