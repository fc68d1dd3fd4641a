package com.elmedor.xiaohongmao.ui

import kotlinx.coroutines.CoroutineScope

internal class DoneTasksObserver(
    private val model: MainViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Mirrors only finished tasks; runs until the scope is cancelled.
        model.dao.observeDone().collect { model._doneTasks.value = it }
    }
}
