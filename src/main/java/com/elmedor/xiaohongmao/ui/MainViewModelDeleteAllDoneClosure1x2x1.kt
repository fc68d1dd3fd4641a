package com.elmedor.xiaohongmao.ui

import com.elmedor.xiaohongmao.data.DownloadTask
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelDeleteAllDoneClosure1x2x1(
    private val model: MainViewModel,
    private val task: DownloadTask
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Removes the server copy of a finished task; a failure here ends only this coroutine.
        model.api.deleteTaskById(task.serverId)
    }
}
