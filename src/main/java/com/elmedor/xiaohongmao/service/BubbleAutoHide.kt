package com.elmedor.xiaohongmao.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Hides the bubble once dismissMs has passed.
internal class BubbleAutoHide(
    private val dismissMs: Long,
    private val service: FloatService
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs inside the given scope, so cancelling that scope before the delay ends leaves the
     * bubble shown.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        delay(dismissMs)
        service.hideBubble()
    }
}
