/*
 * Runs full SyncService passes against a mock server that answers the sync, more and ack endpoints
 * and two file URLs. It then checks the stored tasks, the ack bodies and the last sync id. The
 * mutable fields sync, more and fileB are read by the dispatcher on every request. Changing them
 * between passes lets the second pass see new server data and a now-working file for b.
 */
package com.elmedor.xiaohongmao.service

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.data.PrefsStore
import com.elmedor.xiaohongmao.data.dataStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = MockWebServer()
    private val dir = File(app.filesDir, "videos")
    private val acks = mutableListOf<String>()
    private var sync = ""
    private var more = ""
    /**
     * Starts as a 404, so the download for b fails in the first pass.
     */
    private var fileB = MockResponse().setResponseCode(404)

    private fun row(id: Int, title: String, file: String = title) =
        """{"id":$id,"title":"$title","url":"${server.url("/v/$file")}","added_at":"2026-01-0$id"}"""

    /**
     * Starts the service, then polls up to 200 × 50 ms (10 s) for stopSelf. stopSelf marks the end
     * of the pass.
     */
    private fun pass() {
        val service = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1).get()
        repeat(200) { if (!shadowOf(service).isStoppedBySelf) Thread.sleep(50) }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun passStoresAcksAndDownloadsAndTheNextRetriesFailedWithoutDuplicates() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            // has_more is true only while more holds a row. The single ack for ids 1 and 2 below
            // shows that the second row is fetched in the same pass.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/api/tasks/sync" -> MockResponse().setBody("""{"":true,"groups":[{"group_title":"g","rows":[$sync],"has_more":${more.isNotEmpty()}}]}""")
                "/api/tasks/more" -> MockResponse().setBody("""{"":true,"rows":[$more]}""")
                "/api/tasks/ack" -> MockResponse().setBody("""{"":true}""").also { acks += request.body.readUtf8() }
                "/v/a" -> MockResponse().setBody("AAA")
                else -> fileB
            }
        }
        // Clearing the store resets the last sync id and any leftover settings before the first
        // pass.
        app.dataStore.edit { it.clear() }
        app.prefs.set(PrefsStore.KEY_SERVER, server.url("").toString().trimEnd('/'))
        app.prefs.set(PrefsStore.KEY_SESSION, "sid=1")
        app.prefs.set(PrefsStore.KEY_SAVE_DIR, dir.path)
        sync = row(1, "a"); more = row(2, "b")
        pass()
        val dao = app.db.taskDao()
        // The first emission is destructured as b then a. So the list must put the task with the
        // later day (b, day 2) first.
        val (b, a) = dao.observeAll().first()
        assertEquals(listOf("""{"ids":[1,2]}"""), acks)
        assertEquals(2, app.prefs.lastSyncId.first())
        assertEquals("success" to "AAA", a.status to File(a.localPath).readText())
        assertEquals(dir, File(a.localPath).parentFile)
        assertEquals("failed" to "下载失败", b.status to b.description)

        // 同一链接换了 id 和标题：不再插入，只更新标题；失败的任务重新下载
        sync = row(3, "a2", "a"); more = ""
        fileB = MockResponse().setBody("BB")
        pass()
        val tasks = dao.observeAll().first()
        // Still exactly two tasks. b now succeeds because fileB serves "BB", and the task for link
        // a keeps its place under the new title.
        assertEquals(listOf("b" to "success", "a2" to "success"), tasks.map { it.title to it.status })
    }
}
