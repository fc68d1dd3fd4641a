package com.elmedor.xiaohongmao.ui

import com.elmedor.xiaohongmao.data.DownloadTask
import kotlinx.coroutines.CoroutineScope

internal class DoneTaskRemoteDelete(
    private val model: MainViewModel,
    private val task: DownloadTask
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Removes the server copy of a finished task; a failure here ends only this coroutine.
        model.api.deleteTaskById(task.serverId)
    }
}
