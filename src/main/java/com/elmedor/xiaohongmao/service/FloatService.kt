package com.elmedor.xiaohongmao.service

import android.app.Notification
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.elmedor.xiaohongmao.App
import com.elmedor.xiaohongmao.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 悬浮球：前台服务（App.CHANNEL_FLOAT），在其他应用之上显示一个球。点球打开扇形菜单；
 * 球显示期间，新复制到剪贴板的链接会提交到服务器，结果显示在气泡里。
 */
class FloatService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var wm: WindowManager
    private lateinit var clipboard: ClipboardManager
    private val ballR get() = 28 * resources.displayMetrics.density
    private val ballParams = overlayParams(0, 400)
    internal var ball: View? = null
    internal var fan: FanMenuView? = null
    internal var bubble: BubbleMessageView? = null
    private var bubbleJob: Job? = null
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { clipLink()?.let(::submit) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WindowManager::class.java)
        clipboard = getSystemService(ClipboardManager::class.java)
        startForeground(1, Notification.Builder(this, App.CHANNEL_FLOAT)
            .setSmallIcon(android.R.drawable.ic_menu_add)
            .setContentTitle(getString(R.string.channel_float))
            .setContentText("复制链接即可提交").build())
        showFloat()
        clipboard.addPrimaryClipChangedListener(clipListener)
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        scope.cancel()
        listOfNotNull(ball, fan, bubble).forEach { wm.removeView(it) }
        super.onDestroy()
    }

    private fun overlayParams(x: Int, y: Int, w: Int = WindowManager.LayoutParams.WRAP_CONTENT, h: Int = w) =
        WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START; this.x = x; this.y = y
        }

    // 红色圆球，中间一个白点
    fun showFloat() {
        if (ball != null) return
        val size = (ballR * 2).toInt()
        val dot = size / 3
        ball = View(this).apply {
            background = BallDrawable(arrayOf(
                GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(200, 30, 40)) },
                GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            )).apply { setLayerInset(1, dot, dot, dot, dot) }
            setOnClickListener { if (fan == null) showFan() else hideFan() }
        }
        ballParams.width = size; ballParams.height = size
        wm.addView(ball, ballParams)
    }

    // 扇形菜单围着球展开：内圈半径（宽度的 0.14）略大于球
    private fun showFan() {
        val d = (ballR * 1.2f / 0.14f).toInt()
        fan = FanMenuView(this).apply {
            setItems(
                FanMenuView.FanItem("提交链接", Color.rgb(200, 30, 40)) {
                    hideFan(); clipLink()?.let(::submit) ?: showBubble("剪贴板里没有链接", 2000)
                },
                FanMenuView.FanItem("同步", Color.rgb(30, 130, 80)) {
                    hideFan(); startService(Intent(this@FloatService, SyncService::class.java))
                },
                FanMenuView.FanItem("打开应用", Color.rgb(30, 100, 200)) {
                    hideFan()
                    packageManager.getLaunchIntentForPackage(packageName)
                        ?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                },
                FanMenuView.FanItem("关闭", Color.rgb(90, 90, 90)) { stopSelf() }
            )
            onCenterClick = { hideFan() }
        }
        wm.addView(fan, overlayParams(ballParams.x + ballR.toInt() - d / 2, ballParams.y + ballR.toInt() - d / 2, d))
    }

    private fun hideFan() {
        fan?.let { wm.removeView(it) }
        fan = null
    }

    private fun clipLink(): String? =
        Regex("https?://\\S+").find(clipboard.primaryClip?.getItemAt(0)?.text ?: "")?.value

    private fun submit(url: String) {
        scope.launch {
            val (ok, err) = App.instance.api.submitTask(url)
            showBubble(if (ok) "✓ 已提交" else "✗ $err", 3000)
        }
    }

    // 气泡的弧端围着球：球在屏幕右半边时镜像，向左展开
    fun showBubble(msg: String, dismissMs: Long) {
        hideBubble()
        val b = BubbleMessageView(this).apply {
            ballR = this@FloatService.ballR
            mirrored = ballParams.x > resources.displayMetrics.widthPixels / 2
            setMessage(msg)
            onClose = { hideBubble() }
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        }
        val cx = ballParams.x + ballR
        val x = if (b.mirrored) cx + b.getArcRadius() - b.measuredWidth else cx - b.getArcRadius()
        bubble = b
        wm.addView(b, overlayParams(x.toInt(), (ballParams.y + ballR - b.measuredHeight / 2f).toInt()))
        bubbleJob = scope.launch(block = BubbleAutoHide(dismissMs, this))
    }

    fun hideBubble() {
        bubbleJob?.cancel()
        bubble?.let { wm.removeView(it) }
        bubble = null
    }
}
