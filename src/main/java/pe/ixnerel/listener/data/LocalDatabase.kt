/*
 * The offline queue: payments wait here until SyncWorker has uploaded them; uploaded rows stay.
 */
package pe.ixnerel.listener.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * id is 0 until the row is inserted; insert leaves it out, so SQLite's AUTOINCREMENT assigns the
 * real id, which unsynced reads back for markSynced.
 */
data class PendingPayment(val app: String, val amount: Double, val sender: String?, val text: String, val postedAt: Long, val id: Long = 0)

class PendingDao(private val db: SQLiteOpenHelper) {

    fun insert(p: PendingPayment) = db.writableDatabase.execSQL(
        "INSERT INTO pending_payments (app, amount, sender, text, posted_at) VALUES (?, ?, ?, ?, ?)",
        arrayOf(p.app, p.amount, p.sender, p.text, p.postedAt),
    )

    // Oldest first, as they arrived
    fun unsynced(): List<PendingPayment> =
        db.readableDatabase.rawQuery(
            "SELECT app, amount, sender, text, posted_at, id FROM pending_payments WHERE synced = 0 ORDER BY id", null
        ).use { c ->
            List(c.count) {
                // The cursor starts before the first row, so each element advances once before
                // reading; columns are read in SELECT order, with id last.
                c.moveToNext()
                PendingPayment(c.getString(0), c.getDouble(1), c.getString(2), c.getString(3), c.getLong(4), c.getLong(5))
            }
        }

    fun markSynced(id: Long) {
        db.writableDatabase.execSQL("UPDATE pending_payments SET synced = 1 WHERE id = ?", arrayOf(id))
    }

    /**
     * Counts the same rows unsynced would return, without loading them.
     */
    fun countUnsynced(): Int = DatabaseUtils.queryNumEntries(db.readableDatabase, "pending_payments", "synced = 0").toInt()
}

class LocalDatabase private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "ixnerel_listener.db", null, 1) {

    fun pendingDao() = PendingDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        // synced defaults to 0, so each inserted payment joins the queue; markSynced sets it to 1
        // rather than deleting the row.
        db.execSQL(
            "CREATE TABLE pending_payments (id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT NOT NULL, " +
                "amount REAL NOT NULL, sender TEXT, text TEXT NOT NULL, posted_at INTEGER NOT NULL, " +
                "synced INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private var instance: LocalDatabase? = null

        @Synchronized
        fun getInstance(ctx: Context) = instance ?: LocalDatabase(ctx.applicationContext).also { instance = it }
    }
}
