/*
 * Room access to download_task: two Flow queries emit all tasks or only finished ones, newest
 * first; suspend functions look tasks up by url or server id; and targeted updates move a task
 * between the waiting, downloading, success and failed statuses.
 */
package com.elmedor.xiaohongmao.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadTaskDao {

    /**
     * addedAt is a string, so this ordering is textual and follows time only if the stored format
     * sorts that way.
     */
    @Query("SELECT * FROM download_task ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<DownloadTask>>

    @Query("SELECT * FROM download_task WHERE status = 'success' ORDER BY addedAt DESC")
    fun observeDone(): Flow<List<DownloadTask>>

    /**
     * Failed tasks are returned together with waiting ones, oldest first, so a retry pass handles
     * them in the order they were added.
     */
    @Query("SELECT * FROM download_task WHERE status IN ('waiting', 'failed') ORDER BY addedAt ASC")
    suspend fun getPending(): List<DownloadTask>

    @Query("SELECT * FROM download_task WHERE url = :url LIMIT 1")
    suspend fun findByUrl(url: String): DownloadTask?

    @Query("SELECT * FROM download_task WHERE serverId = :sid AND serverId > 0 LIMIT 1")
    suspend fun findByServerId(sid: Int): DownloadTask?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(task: DownloadTask): Long

    @Update
    suspend fun update(task: DownloadTask)

    @Delete
    suspend fun delete(task: DownloadTask)

    @Query("DELETE FROM download_task WHERE status = 'success'")
    suspend fun deleteAllDone()

    @Query("UPDATE download_task SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Int, status: String)

    // markDone 不改动 url
    @Query("UPDATE download_task SET status = 'success', localPath = :path, title = :title, description = :desc, videoCreateTime = :vct WHERE id = :id")
    suspend fun markDone(id: Int, path: String, title: String, desc: String, vct: String)

    /**
     * The failure reason overwrites description, so the earlier description is lost.
     */
    @Query("UPDATE download_task SET status = 'failed', description = :reason WHERE id = :id")
    suspend fun markFailed(id: Int, reason: String)

    @Query("UPDATE download_task SET url = :url, title = :title WHERE id = :id")
    suspend fun updateUrlTitle(id: Int, url: String, title: String)

    /**
     * Returns tasks stuck in downloading to waiting; otherwise getPending, which selects only
     * waiting and failed, would never pick them up.
     */
    @Query("UPDATE download_task SET status = 'waiting' WHERE status = 'downloading'")
    suspend fun resetDownloading()
}
