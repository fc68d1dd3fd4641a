/*
 * Room database holding only download tasks, stored as one file per user name, at schema version 2
 * with a migration from version 1.
 */
package com.elmedor.xiaohongmao.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

@Database(entities = [DownloadTask::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): DownloadTaskDao

    companion object {
        fun build(ctx: Context, username: String = "default"): AppDatabase {
            // Anything other than ASCII letters, digits, underscore, hyphen or the CJK range
            // becomes an underscore, so "a b/c" turns into "a_b_c".
            val safeUser = username.replace(Regex("[^a-zA-Z0-9_\\-\\u4e00-\\u9fa5]"), "_")
            // Climbs two levels above the external files directory into a folder named after the
            // package; if the external directory or a parent is null, it falls back to the
            // external files directory itself.
            val dbDir = ctx.getExternalFilesDir(null)?.parentFile?.parentFile
                ?.resolve("com.elmedor.xiaohongmao") ?: ctx.getExternalFilesDir(null)
            dbDir?.mkdirs()
            val dbPath = File(dbDir, "xhm_$safeUser.db").absolutePath
            return Room.databaseBuilder(ctx.applicationContext, AppDatabase::class.java, dbPath)
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get serverId 0, which findByServerId never matches.
                db.execSQL("ALTER TABLE download_task ADD COLUMN serverId INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
