/*
 * Drives MainActivity through a Compose test rule against a MockWebServer. The server's dispatcher
 * records every request path and body and answers from per-path canned bodies, with a default body
 * and a session cookie on every reply. Each test first signs in through the login form with login.
 * It then works one area: login errors and logout, task submit, list and delete, settings and auto
 * sync, the profile page, payment, or admin notices and update. Waits go through until, so delayed
 * and polling app code keeps moving while the main looper is paused.
 */
package com.elmedor.xiaohongmao.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.data.DownloadTask
import com.elmedor.xiaohongmao.data.PrefsStore
import com.elmedor.xiaohongmao.data.dataStore
import com.elmedor.xiaohongmao.service.SyncService
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = MockWebServer()
    /**
     * Response bodies keyed by path, set by each test before the request is made; paths with no
     * entry get the default body.
     */
    private val answers = mutableMapOf<String, String>()
    /**
     * A copy-on-write list, because the dispatcher appends from the server's thread while the test
     * thread reads.
     */
    private val seen = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        // This runs at construction, before the rule launches the activity, so every test starts
        // with no session and no saved user.
        runBlocking { app.dataStore.edit { it.clear() } }
        // Robolectric 每个测试新建 App，而 AndroidViewModelFactory 静态缓存着第一个测试的 App
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                seen += path to request.body.readUtf8()
                // Every reply sets sid=s1, which is exactly the session value the first test
                // expects to be stored.
                return MockResponse().setBody(answers[path] ?: """{"":true}""").addHeader("Set-Cookie", "sid=s1; Path=/")
            }
        }
    }

    /**
     * Returns the body of the latest request to that path, and throws NoSuchElementException if
     * there was none.
     */
    private fun body(path: String) = seen.last { it.first == path }.second

    // 每查一次把主线程的时钟拨快 200 毫秒，让轮询和延时走下去
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }

    /**
     * Matches by substring, so the awaited text may be part of a longer label.
     */
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * By default the login answer describes a premium user, and then is the text awaited once the
     * login button has been clicked.
     */
    private fun login(answer: String = """{"":true,"username":"alice","is_premium":true}""", then: String = "已完成") {
        answers["/api/login"] = answer
        // Waiting for "http" makes sure the asynchronously filled server field has its value
        // before it is replaced.
        waitFor("http")
        rule.onNodeWithText("服务器").performTextReplacement(server.url("").toString().trimEnd('/'))
        rule.onNodeWithText("用户名").performTextReplacement("alice")
        rule.onNodeWithText("密码").performTextReplacement("pw")
        rule.onNodeWithText("登录").performClick()
        waitFor(then)
    }

    @Test
    fun loginShowsTheServersErrorThenSignsInRemembersTheUserAndLogsOut() {
        // The first login gets an error answer, and the server's message must appear on screen.
        login("""{"":false,"error":"密码错误"}""", "密码错误")
        // Switches the single toggleable on the login screen before the second login. After
        // logout, the later wait checks that the user name is still shown.
        rule.onNode(isToggleable()).performClick()
        login()
        assertEquals("sid=s1", runBlocking { app.prefs.session.first() })
        assertEquals("""{"username":"alice","password":"pw"}""", body("/api/login"))
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("退出登录").performClick()
        waitFor("记住密码")
        waitFor("alice")
        // Logging out stores an empty string as the session.
        assertEquals("", runBlocking { app.prefs.session.first() })
    }

    @Test
    fun submitsALinkListsTasksAndDeletesOneAllWaitingAndAllDone() {
        login()
        rule.onNodeWithText("视频链接").performTextReplacement("https://v.test/9")
        rule.onNodeWithText("提交").performClick()
        waitFor("✓ 已提交")
        assertEquals("""{"url":"https://v.test/9"}""", body("/api/submit"))
        rule.onNodeWithText("立即同步").performClick()
        // The sync button must start SyncService, which is read from the services recorded on the
        // shadow app.
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The database name switches to a per-user file after login. The DAO is fetched only after
        // that, so the inserted tasks land in that user's database.
        until { app.db.openHelper.databaseName!!.endsWith("xhm_alice.db") }
        runBlocking {
            val dao = app.db.taskDao()
            listOf("t1", "t2", "t3").forEachIndexed { i, t ->
                dao.insert(DownloadTask(serverId = i + 1, title = t, addedAt = "$i", status = if (i == 2) "success" else "waiting"))
            }
        }
        waitFor("t1")
        // One row is deleted through its own button, and delete-all-waiting removes the other
        // waiting task. The next waits check that t3 is the only row left.
        rule.onAllNodesWithText("删除")[2].performClick()
        rule.onNodeWithText("删除全部等待中").performClick()
        waitFor("t3")
        until { rule.onAllNodesWithText("t", substring = true).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("已完成").performClick()
        rule.onNodeWithText("删除全部已完成").performClick()
        waitFor("暂无已完成任务")
        // Three deletions in total (single, waiting and done) must each post to the delete
        // endpoint. Their bodies carry the server ids 1, 2 and 3, each once.
        until { seen.count { it.first == "/api/task/delete" } == 3 }
        assertEquals(setOf("""{"":1}""", """{"":2}""", """{"":3}"""), seen.filter { it.first == "/api/task/delete" }.map { it.second }.toSet())
    }

    @Test
    fun settingsAreStoredAndTurningAutoSyncOnStartsTheSync() {
        login()
        rule.onNodeWithText("设置").performClick()
        // The default interval appearing shows the settings screen has loaded its values.
        waitFor("${SyncService.DEFAULT_INTERVAL_S}")
        rule.onNodeWithText("保存目录（空为应用目录）").performTextReplacement("/sdcard/v")
        rule.onNodeWithText("同步间隔（秒）").performTextReplacement("60")
        rule.onNodeWithText("保存设置").performClick()
        rule.onNode(isToggleable()).performClick()
        // The interval is stored as the string "60" and is read straight from the data store, next
        // to the auto-sync flag.
        until { runBlocking { app.prefs.autoSync.first() && app.dataStore.data.first()[PrefsStore.KEY_SYNC_INTV] == "60" } }
        assertEquals("/sdcard/v", runBlocking { app.prefs.saveDir.first() })
        // Turning auto sync on must start SyncService.
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun profileShowsOrdersChangesPasswordSendsFeedbackShowsInviteAndQueries() {
        answers["/api/profile"] = """{"":true,"profile":{"username":"alice","task_count":3,"max_tasks":9}}"""
        answers["/api/payment/my-orders"] =
            """{"":true,"orders":[{"id":5,"months":3,"amount":30,"status":"rejected","reject_reason":"模糊","submitted_at":"2026-12-01 10:00:00"}]}"""
        answers["/api/my-invite"] = """{"code":"INV42"}"""
        answers["/api/query/result"] = """{"":true,"found":true,"author":"bob","latest_video_time":"2026-12-12"}"""
        login()
        rule.onNodeWithText("我的").performClick()
        // task_count and max_tasks from the profile answer are shown as count/max.
        waitFor("任务 3/9")
        // An order line joins months, amount, status, reject reason and the submitted time; the
        // seconds are dropped from the time.
        waitFor("3个月 ¥30 rejected 模糊 2026-12-01 10:00")
        rule.onNodeWithText("原密码").performTextReplacement("old")
        rule.onNodeWithText("新密码").performTextReplacement("n1")
        rule.onNodeWithText("确认新密码").performTextReplacement("n2")
        // performScrollTo brings the button into view before it is clicked.
        rule.onNodeWithText("修改密码").performScrollTo().performClick()
        // Mismatched new passwords are caught on the device, and the next assert checks that no
        // request was sent.
        waitFor("两次新密码不一致")
        assertTrue(seen.none { it.first == "/api/change-password" })
        rule.onNodeWithText("确认新密码").performTextReplacement("n1")
        rule.onNodeWithText("修改密码").performScrollTo().performClick()
        waitFor("✓ 密码已修改")
        assertEquals("""{"old_password":"old","new_password":"n1","new_password2":"n1"}""", body("/api/change-password"))
        rule.onNodeWithText("意见反馈").performTextReplacement("好用")
        rule.onNodeWithText("提交反馈").performScrollTo().performClick()
        waitFor("✓ 反馈已提交")
        rule.onNodeWithText("我的邀请码").performScrollTo().performClick()
        waitFor("邀请码 INV42")
        rule.onNodeWithText("查询链接").performTextReplacement("https://v.test/q")
        rule.onNodeWithText("查询").performScrollTo().performClick()
        waitFor("作者 bob · 最新视频 2026-12-12")
        // Only the prefix is checked, because the guid that follows the url is generated per
        // query.
        assertTrue(body("/api/query/submit").startsWith("""{"url":"https://v.test/q","guid":"""))
    }

    @Test
    fun upgradePromptBuysByCardPollingTheOrderAndByReceipt() {
        // The order id 7 in the payment answer is what makes the app poll order-status/7, which
        // answers approved.
        answers["/api/payment/submit"] = """{"":true,"order_id":7,"ok":true}"""
        answers["/api/payment/order-status/7"] = """{"status":"approved"}"""
        // A non-premium login lands on the upgrade prompt, so the card payment label is awaited
        // instead.
        login("""{"":true,"username":"alice","is_premium":false}""", "卡密支付")
        rule.onNodeWithText("金额").performTextReplacement("30")
        rule.onNodeWithText("卡号").performTextReplacement("1234")
        rule.onNodeWithText("卡密").performTextReplacement("9999")
        rule.onNodeWithText("卡密支付").performScrollTo().performClick()
        waitFor("订单 7：approved")
        // The amount is sent as a JSON number and the card fields as strings.
        assertEquals("""{"product_no":"gift_card","amount":30,"card_no":"1234","card_pass":"9999"}""", body("/api/payment/submit"))

        val uri = Uri.parse("content://pictures/r.png")
        // Registers "PNG!" bytes for the uri, so the activity can read the chosen image through
        // its content resolver.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("PNG!".toByteArray()))
        rule.onNodeWithText("月数").performTextReplacement("3")
        rule.onNodeWithText("上传付款截图").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // Answers the picker that the upload button started, as if the user had picked the
        // registered image.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("✓ 已提交，等待审核")
        val upload = body("/api/payment/submit")
        // The multipart body must hold a plan part with value 3 and the image bytes; the body
        // itself is the failure message.
        assertTrue(upload, upload.contains("name=\"plan\"") && upload.contains("\r\n3\r\n") && upload.contains("PNG!"))
    }

    @Test
    fun adminSeesTheStatusTheNoticesAndTheUpdateDialog() {
        answers["/api/notifications/unread"] = """{"notifications":[{"title":"公告","content":"今晚维护"}]}"""
        answers["/api/dl/info"] = """{"android":{"version":"2.0"}}"""
        answers["/api/admin/status"] = """{"":true,"pending_payments":3,"server_gui_alive":true}"""
        // Admin login. The status line is built from pending_payments 3 and the server GUI being
        // alive.
        login("""{"":true,"username":"root","is_admin":true,"is_premium":true}""", "待审核付款 3 · 服务端界面不需要，在线")
        waitFor("发现新版本 2.0")
        rule.onNodeWithText("下载").performClick()
        // The download button must open /dl/android on the configured server.
        assertEquals(server.url("/dl/android").toString(), shadowOf(rule.activity).nextStartedActivity.dataString)
        // The unread notice is shown as a toast of title and content on two lines, and afterwards
        // a mark-read request must have been sent.
        until { ShadowToast.getTextOfLatestToast() == "公告\n今晚维护" }
        assertTrue(seen.any { it.first == "/api/notifications/mark-read" })
    }
}
