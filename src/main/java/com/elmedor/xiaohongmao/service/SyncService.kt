package com.elmedor.xiaohongmao.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.R
import com.elmedor.xiaohongmao.data.DownloadTask
import com.elmedor.xiaohongmao.data.PrefsStore
import com.elmedor.xiaohongmao.data.dataStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 同步下载：前台服务（App.CHANNEL_SYNC）。每一轮从服务器取未同步的任务存入数据库并确认，
 * 再逐个下载等待中的任务；自动同步开着时每 KEY_SYNC_INTV 秒再来一轮，关着时一轮后自行停止。
 */
class SyncService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFY_ID, note("同步中…"))
        if (job?.isActive != true) job = scope.launch {
            val app = App.instance
            app.db.taskDao().resetDownloading()
            do {
                if (app.prefs.session.first().isNotEmpty()) runPass(app)
                val again = app.prefs.autoSync.first()
                if (again) delay(1000L * (app.dataStore.data.first()[PrefsStore.KEY_SYNC_INTV]
                    ?.toLongOrNull()?.takeIf { it > 0 } ?: DEFAULT_INTERVAL_S))
            } while (again)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun runPass(app: App) {
        val dao = app.db.taskDao()
        val rows = app.api.fetchUnsynced()
        for (r in rows) {
            val known = dao.findByServerId(r.id) ?: dao.findByUrl(r.url)
            if (known == null) dao.insert(DownloadTask(serverId = r.id, title = r.title, description = r.description,
                url = r.url, videoCreateTime = r.video_create_time, addedAt = r.added_at))
            else if (known.url != r.url || known.title != r.title) dao.updateUrlTitle(known.id, r.url, r.title)
        }
        if (rows.isNotEmpty()) {
            app.api.ackTasks(rows.map { it.id })
            app.prefs.set(PrefsStore.KEY_LAST_SYNC_ID, rows.maxOf { it.id }.toString())
        }
        val dir = app.prefs.saveDir.first().ifEmpty { null }?.let(::File) ?: getExternalFilesDir(null)!!
        dir.mkdirs()
        for (t in dao.getPending()) {
            dao.updateStatus(t.id, "downloading")
            val file = File(dir, t.title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + "_${t.id}.mp4")
            var shown = -1L
            val ok = app.api.downloadFile(t.url, file) { done, total ->
                val pct = if (total > 0) done * 100 / total else done shr 20
                if (pct != shown) { shown = pct; update("下载 ${t.title} " + if (total > 0) "$pct%" else "${pct}MB") }
            }
            if (ok) dao.markDone(t.id, file.absolutePath, t.title, t.description, t.videoCreateTime)
            else dao.markFailed(t.id, "下载失败")
        }
        update("同步完成")
    }

    private fun note(text: String) = Notification.Builder(this, App.CHANNEL_SYNC)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(getString(R.string.channel_sync))
        .setContentText(text).setOnlyAlertOnce(true).build()

    private fun update(text: String) = getSystemService(NotificationManager::class.java).notify(NOTIFY_ID, note(text))

    companion object {
        private const val NOTIFY_ID = 2
        const val DEFAULT_INTERVAL_S = 300L
    }
}
