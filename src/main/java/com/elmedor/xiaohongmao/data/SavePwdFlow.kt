package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavePwdFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * One Boolean per Preferences emission; errors and completion of the source flow pass straight
     * through to the collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(SavePwdFlowCollector(collector))
    }
}
