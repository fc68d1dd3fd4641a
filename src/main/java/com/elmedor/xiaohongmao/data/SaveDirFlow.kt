package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SaveDirFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * Forwards one directory string per Preferences emission; an empty string means no directory
     * is stored.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SaveDirFlowCollector(collector))
    }
}
