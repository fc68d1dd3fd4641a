package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Every Preferences emission from the source flow yields exactly one session string;
     * collection ends when the source flow ends.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SessionFlowCollector(collector))
    }
}
