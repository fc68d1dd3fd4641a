/*
 * Checks, under Robolectric, three things about the started App: both notification channels exist
 * and the database opens, the task DAO's pending query filters and orders rows, and the prefs
 * store falls back to defaults when values are missing or cannot be parsed.
 */
package com.elmedor.xiaohongmao

import android.app.NotificationManager
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.elmedor.xiaohongmao.data.DownloadTask
import com.elmedor.xiaohongmao.data.PrefsStore
import com.elmedor.xiaohongmao.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun startCreatesBothChannelsAndAnOpenDatabase() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(App.CHANNEL_FLOAT))
        assertNotNull(nm.getNotificationChannel(App.CHANNEL_SYNC))
        assertTrue(app.db.openHelper.writableDatabase.isOpen)
    }

    @Test
    fun pendingIsWaitingAndFailedOldestFirst() = runBlocking {
        val dao = app.db.taskDao()
        // Each title's first letter sets its added-at day, so "a" gets day 1 and "e" gets day 5.
        // Only the waiting and failed rows (a, c, e) should come back, in ascending day order. The
        // success row d and the downloading row b are left out.
        listOf("c" to "waiting", "a" to "failed", "d" to "success", "b" to "downloading", "e" to "waiting")
            .forEach { (t, s) -> dao.insert(DownloadTask(title = t, status = s, addedAt = "2026-01-0${t[0] - 'a' + 1}")) }
        assertEquals(listOf("a", "c", "e"), dao.getPending().map { it.title })
    }

    @Test
    fun unsetOrBadPrefsReadAsDefaults() = runBlocking {
        // Clearing the whole store leaves the server key unset, so the default URL must come
        // through.
        app.dataStore.edit { it.clear() }
        assertEquals("http://default-server.example", app.prefs.serverUrl.first())
        // A non-numeric value under the last-sync key must read back as 0 rather than throw.
        app.prefs.set(PrefsStore.KEY_LAST_SYNC_ID, "x")
        assertEquals(0, app.prefs.lastSyncId.first())
    }
}
