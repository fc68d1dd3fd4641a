/*
 * Application subclass that builds the preference store, the API client built from it, and a
 * per-user database at startup, then registers two low-importance notification channels. Other
 * code can reach these through the static instance, which onCreate sets before building anything
 * else.
 */
package com.elmedor.xiaohongmao

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.elmedor.xiaohongmao.data.AppDatabase
import com.elmedor.xiaohongmao.data.PrefsStore
import com.elmedor.xiaohongmao.network.ApiClient

class App : Application() {

    lateinit var db: AppDatabase
    lateinit var prefs: PrefsStore
    lateinit var api: ApiClient

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = PrefsStore(this)
        api   = ApiClient(prefs)
        // Startup always opens the "default" user's file; switchUser swaps it for another user's
        // file later.
        db    = AppDatabase.build(this, username = "default")
        createNotificationChannels()
    }

    /**
     * The new database is opened and assigned before the old one is closed, so code reading db is
     * not handed the handle being closed; any exception from close is swallowed.
     */
    fun switchUser(username: String) {
        val old = db
        db = AppDatabase.build(this, username)
        try { old.close() } catch (_: Exception) {}
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        NotificationChannel(
            CHANNEL_FLOAT,
            getString(R.string.channel_float),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "悬浮球监听模式" }.also { nm.createNotificationChannel(it) }

        NotificationChannel(
            CHANNEL_SYNC,
            getString(R.string.channel_sync),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "自动同步下载任务" }.also { nm.createNotificationChannel(it) }
    }

    companion object {
        const val CHANNEL_FLOAT = "float_service"
        const val CHANNEL_SYNC  = "sync_service"
        lateinit var instance: App
            private set
    }
}
