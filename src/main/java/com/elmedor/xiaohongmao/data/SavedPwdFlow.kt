package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedPwdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Wraps the collector per collection, so each collector of this flow gets its own mapping
     * adapter.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SavedPwdFlowCollector(collector))
    }
}
