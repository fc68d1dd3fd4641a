/*
 * Turns each Preferences snapshot into a String for the wrapped collector, sending KEY_SESSION's
 * value, or an empty string when unset.
 */
package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SessionFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PrefsStore.KEY_SESSION].orEmpty())
    }
}
