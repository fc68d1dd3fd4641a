/*
 * Room row for one download; every field has a default so a task can be built from only the known
 * values, and id 0 lets Room assign the key on insert.
 */
package com.elmedor.xiaohongmao.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "download_task")
data class DownloadTask(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val serverId: Int = 0,          // 服务器端记录 id
    val title: String = "",
    val description: String = "",
    val url: String = "",
    val status: String = "waiting", // waiting / downloading / success / failed
    val localPath: String = "",
    val videoCreateTime: String = "",
    val addedAt: String = "",
    val isDirect: Boolean = true,
)
