/*
 * Tests the floating-ball service and its fan menu. The first test taps the ball and touches the
 * computed centre of the first fan item. It then checks that the clipboard link is posted to a
 * mock server, that the fan closes, and that a result bubble appears and is removed after a delay.
 * The second test draws a two-item fan into a recording canvas and checks the direction in which
 * each label runs.
 */
package com.elmedor.xiaohongmao.service

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    @Test
    fun ballTapOpensFanWhoseSubmitItemSendsTheClipboardLinkAndTheBubbleHides() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // One queued response answers the single submit request this test expects.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("""{"":true}""")) }
        // trimEnd('/') drops the trailing slash that url("") carries, so the stored server address
        // ends without one.
        runBlocking { app.prefs.set(PrefsStore.KEY_SERVER, server.url("").toString().trimEnd('/')) }
        // The clip mixes words and a link, while the expected request body holds only the link. So
        // the service must extract the URL from the text.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "看 https://v.test/1"))
        val service = Robolectric.buildService(FloatService::class.java).create().startCommand(0, 1).get()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs the queued main-looper work so the ball is attached before the check.
        looper.idle()
        assertTrue(service.ball!!.isAttachedToWindow)

        service.ball!!.performClick()
        // Advances the paused main looper by 100 ms, so work delayed after the tap runs before the
        // fan is read.
        looper.idleFor(Duration.ofMillis(100))
        val fan = service.fan!!
        // 第一项「提交链接」的中点：-130° + 55°/2，半径在内外圈之间
        val r = fan.width * 0.185f
        val a = Math.toRadians(-102.5)
        // Only an ACTION_UP is sent, so the fan has to choose the item from the up event alone.
        fan.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
            fan.width / 2f + r * cos(a).toFloat(), fan.height / 2f + r * sin(a).toFloat(), 0))
        looper.idle()
        assertEquals("""{"url":"https://v.test/1"}""", server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        // The fan reference is cleared as soon as an item is chosen.
        assertNull(service.fan)

        // The bubble appears only after the network reply, which arrives off the main thread. So
        // this polls up to 100 times, 50 ms apart, idling the looper each round.
        repeat(100) { if (service.bubble == null) { Thread.sleep(50); looper.idle() } }
        assertEquals("✓ 已提交", (service.bubble!!.getChildAt(0) as TextView).text.toString())
        // Three seconds of fake time must cover the bubble's timed removal.
        looper.idleFor(Duration.ofSeconds(3))
        assertNull(service.bubble)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fanLabelsRunLeftToRightOnBothHalvesOfTheRing() {
        val fan = FanMenuView(ApplicationProvider.getApplicationContext())
        // 两项各 130°：中点 -65°（上半）与 85°（下半）
        fan.setItems(FanMenuView.FanItem("上", Color.RED) {}, FanMenuView.FanItem("下", Color.BLUE) {})
        // The layout gives the fan a size, so it has a ring to draw.
        fan.layout(0, 0, 800, 800)
        val directions = mutableMapOf<String, Float>()
        // This canvas subclass only records, for each label, the x part of its path's tangent at
        // the start. A positive value means the text runs left to right.
        fan.draw(object : Canvas() {
            override fun drawTextOnPath(text: String, path: Path, hOffset: Float, vOffset: Float, paint: Paint) {
                val tan = FloatArray(2)
                PathMeasure(path, false).getPosTan(0f, FloatArray(2), tan)
                directions[text] = tan[0]
            }
        })
        assertEquals(setOf("上", "下"), directions.keys)
        // The map is the failure message, so a failing run shows which label ran right to left.
        assertTrue(directions.toString(), directions.values.all { it > 0f })
    }
}
