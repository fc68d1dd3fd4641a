package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoSyncFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * One Boolean per Preferences emission; false appears both when auto-sync is off and when it
     * was never set.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoSyncFlowCollector(collector))
    }
}
