package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedUsrFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Emits once per Preferences snapshot, so unchanged values can repeat unless a downstream
     * operator filters them.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SavedUsrFlowCollector(collector))
    }
}
