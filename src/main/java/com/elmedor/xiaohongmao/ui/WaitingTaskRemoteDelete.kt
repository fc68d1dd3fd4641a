/*
 * Asks the server API to delete a task by its server id, leaving the local database and files
 * untouched.
 */
package com.elmedor.xiaohongmao.ui

import com.elmedor.xiaohongmao.data.DownloadTask
import kotlinx.coroutines.CoroutineScope

internal class WaitingTaskRemoteDelete(
    private val model: MainViewModel,
    private val task: DownloadTask
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.api.deleteTaskById(task.serverId)
    }
}
