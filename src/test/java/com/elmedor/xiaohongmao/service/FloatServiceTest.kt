package com.elmedor.xiaohongmao.service

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.data.PrefsStore
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    @Test
    fun ballTapOpensFanWhoseSubmitItemSendsTheClipboardLinkAndTheBubbleHides() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("""{"":true}""")) }
        runBlocking { app.prefs.set(PrefsStore.KEY_SERVER, server.url("").toString().trimEnd('/')) }
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "看 https://v.test/1"))
        val service = Robolectric.buildService(FloatService::class.java).create().startCommand(0, 1).get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        assertTrue(service.ball!!.isAttachedToWindow)

        service.ball!!.performClick()
        looper.idleFor(Duration.ofMillis(100))
        val fan = service.fan!!
        // 第一项「提交链接」的中点：-130° + 55°/2，半径在内外圈之间
        val r = fan.width * 0.185f
        val a = Math.toRadians(-102.5)
        fan.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
            fan.width / 2f + r * cos(a).toFloat(), fan.height / 2f + r * sin(a).toFloat(), 0))
        looper.idle()
        assertEquals("""{"url":"https://v.test/1"}""", server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertNull(service.fan)

        repeat(100) { if (service.bubble == null) { Thread.sleep(50); looper.idle() } }
        assertEquals("✓ 已提交", (service.bubble!!.getChildAt(0) as TextView).text.toString())
        looper.idleFor(Duration.ofSeconds(3))
        assertNull(service.bubble)
    }
}
