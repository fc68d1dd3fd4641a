/*
 * Turns each Preferences snapshot into a Boolean for the wrapped collector, sending KEY_SAVE_PWD's
 * value, or false when the key is unset.
 */
package com.elmedor.xiaohongmao.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SavePwdFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PrefsStore.KEY_SAVE_PWD] ?: false)
    }
}
