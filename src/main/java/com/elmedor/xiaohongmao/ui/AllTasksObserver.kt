package com.elmedor.xiaohongmao.ui

import kotlinx.coroutines.CoroutineScope

// 启动监听本地数据库
internal class AllTasksObserver(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Never returns on its own; it runs until the scope is cancelled.
        model.dao.observeAll().collect { model._allTasks.value = it }
    }
}
