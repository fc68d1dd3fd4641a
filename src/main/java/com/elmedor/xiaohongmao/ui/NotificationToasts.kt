/*
 * Shows every entry of a notification array as a long toast with its title above its content. It
 * runs as a suspending block on the caller's coroutine scope.
 */
package com.elmedor.xiaohongmao.ui

import android.content.Context
import android.widget.Toast
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class NotificationToasts(
    private val notifs: JsonArray,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (i in 0 until notifs.size()) {
            val n = notifs[i].asJsonObject
            val title = n.get("title")?.asString ?: ""
            val content = n.get("content")?.asString ?: ""
            Toast.makeText(context, "$title\n$content", Toast.LENGTH_LONG).show()
            // Waits 2.5 seconds after each toast, the last one included, so the toasts appear one
            // by one.
            delay(2500)
        }
    }
}
