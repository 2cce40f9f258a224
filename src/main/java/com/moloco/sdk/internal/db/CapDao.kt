/*
 * Stores per-placement show counts in a one-table SQLite database. saveTimestamp reads the row
 * and, for each window, starts a new one with count 1 when it is missing, over, or starts after
 * the new time; otherwise it adds one. It then writes the row back. Both DAO calls hold the
 * database object's monitor, so a read and its write-back are not interleaved with another call.
 * DatabaseHolder lazily makes one database from the app context.
 */
package com.moloco.sdk.internal.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moloco.sdk.service_locator.ServiceLocator

// Shows counted per placement in a daily and an hourly window; a timestamp is the start of its window.
data class CapEntity(
    val placementId: String,
    val dailyCount: Int = 0,
    val dailyTimestamp: Long? = null,
    val hourlyCount: Int = 0,
    val hourlyTimestamp: Long? = null,
)

interface CapDao {
    suspend fun getCap(placementId: String): CapEntity?

    // Counts one show at [timestamp], opening a new window where the stored one is over.
    suspend fun saveTimestamp(placementId: String, timestamp: Long)
}

class MolocoDatabase(context: Context) : SQLiteOpenHelper(context, "moloco_sdk.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ad_cap (placement_id TEXT PRIMARY KEY, daily_count INTEGER NOT NULL, daily_timestamp INTEGER, " +
                "hourly_count INTEGER NOT NULL, hourly_timestamp INTEGER)"
        )
    }

    /**
     * Version 1 has no upgrade steps, so a version change leaves the table as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun read(placementId: String): CapEntity? =
        readableDatabase.rawQuery("SELECT * FROM ad_cap WHERE placement_id = ?", arrayOf(placementId)).use { c ->
            if (!c.moveToFirst()) return null
            fun long(column: String) = c.getColumnIndexOrThrow(column).let { if (c.isNull(it)) null else c.getLong(it) }
            // The count columns are NOT NULL, so the !! holds for rows this class writes.
            CapEntity(placementId, long("daily_count")!!.toInt(), long("daily_timestamp"), long("hourly_count")!!.toInt(), long("hourly_timestamp"))
        }

    fun capDao(): CapDao = object : CapDao {
        override suspend fun getCap(placementId: String): CapEntity? = synchronized(this@MolocoDatabase) { read(placementId) }

        override suspend fun saveTimestamp(placementId: String, timestamp: Long) = synchronized(this@MolocoDatabase) {
            val cap = read(placementId) ?: CapEntity(placementId)
            // Example: a day window starting at 0 adds a show at 86,399,999 to its count, while a
            // show at 86,400,000, or one before 0, starts a new window with count 1.
            fun open(start: Long?, length: Long) = start == null || start > timestamp || timestamp - start >= length
            val newDay = open(cap.dailyTimestamp, DAY_MS)
            val newHour = open(cap.hourlyTimestamp, HOUR_MS)
            val values = ContentValues().apply {
                put("placement_id", placementId)
                put("daily_count", if (newDay) 1 else cap.dailyCount + 1)
                put("daily_timestamp", if (newDay) timestamp else cap.dailyTimestamp)
                put("hourly_count", if (newHour) 1 else cap.hourlyCount + 1)
                put("hourly_timestamp", if (newHour) timestamp else cap.hourlyTimestamp)
            }
            // Replaces on the placement key, so the first show inserts a row and later shows
            // overwrite it.
            writableDatabase.insertWithOnConflict("ad_cap", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            Unit
        }
    }

    private companion object {
        const val DAY_MS = 86_400_000L
        const val HOUR_MS = 3_600_000L
    }
}

object DatabaseHolder {
    private var database: MolocoDatabase? = null

    @Synchronized
    fun get(): MolocoDatabase = database ?: MolocoDatabase(ServiceLocator.applicationContext()).also { database = it }
}
