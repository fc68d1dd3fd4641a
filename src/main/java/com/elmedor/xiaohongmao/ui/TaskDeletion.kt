/*
 * Removes a download task from the server in the background, from the local database, and its
 * downloaded file from disk.
 */
package com.elmedor.xiaohongmao.ui

import com.elmedor.xiaohongmao.data.DownloadTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TaskDeletion(
    private val task: DownloadTask,
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Tasks known to the server are also removed remotely, without waiting
        if (task.serverId > 0) {
            scope.launch {
                model.api.deleteTaskById(task.serverId)
            }
        }
        model.dao.delete(task)
        if (task.localPath.isNotBlank()) {
            // Any failure while deleting the file is ignored, and by this point the database row
            // is already gone.
            try { File(task.localPath).delete() } catch (_: Exception) {}
        }
    }
}
