/*
 * Runs the real main activity as a manual probe. When the server, user and password system
 * properties are all set, it fills the login form, signs in and waits for data. In every case it
 * then prints every text on screen and writes a PNG of the window's decor view. Nothing here is
 * asserted, so the printed texts and the image are the whole output.
 */
package com.elmedor.xiaohongmao

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.elmedor.xiaohongmao.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app, logs in with -Dserver, -Duser, -Dpassword, prints the screen's texts and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = System.getProperty("server")
        val user = System.getProperty("user")
        val password = System.getProperty("password")
        // If any of the three properties is missing, login is skipped and only the start screen is
        // dumped.
        if (server != null && user != null && password != null) {
            // Matching both the label text and a set-text action picks the editable field, not
            // other nodes that carry the same words.
            val field = hasSetTextAction() and hasText("服务器")
            // 服务器一栏由设置异步填入，填好后再替换
            rule.waitUntil(10_000) {
                rule.onNode(field).fetchSemanticsNode().config[SemanticsProperties.EditableText].isNotEmpty()
            }
            rule.onNode(field).performTextReplacement(server)
            rule.onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement(user)
            rule.onNode(hasSetTextAction() and hasText("密码")).performTextReplacement(password)
            rule.onNodeWithText("登录").performClick()
            // 登录失败时不抛出：打印的登录页带着错误信息
            runCatching { rule.waitUntil(15_000) { rule.onAllNodesWithText("任务").fetchSemanticsNodes().isNotEmpty() } }
            // 再等 2 秒数据，其间处理主线程
            repeat(20) { Thread.sleep(100); rule.waitForIdle() }
        }
        // Starts from every root of the unmerged tree, so texts inside merged nodes such as
        // buttons are printed one by one.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size; the class-level NATIVE graphics mode
        // lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory; it is made absolute so the
        // printed location can be opened directly.
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }

    /**
     * Depth-first walk. It prints a node's plain texts, then its editable text only when that text
     * is non-empty, so empty fields add no blank lines, then it recurses into the children.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println(it) }
        node.children.forEach(::printTexts)
    }
}
