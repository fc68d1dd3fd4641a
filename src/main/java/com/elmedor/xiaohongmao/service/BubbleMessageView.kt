/*
 * Draws a chat bubble as a ViewGroup holding a message TextView and a "×" close TextView.
 * onMeasure sizes it from the measured text plus padding, the close button and a 2*arcR strip for
 * the arc end, with height never below the arc diameter. onLayout then places both children on the
 * side away from the arc, chosen by mirrored. onDraw builds a path with rounded corners on one end
 * and a half-circle curve on the other, then fills it with bgPaint. Callers set ballR, mirrored,
 * the message text and onClose.
 */
package com.elmedor.xiaohongmao.service

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.max

/**
 * 聊天气泡：一端为半圆弧（半径 = ballR + paddingV），另一端为圆角矩形，带关闭按钮。
 * mirrored 决定弧端在左（false）还是在右（true）；弧中心 Y = h/2。
 */
class BubbleMessageView(context: Context) : ViewGroup(context) {

    // 默认背景色
    private val defaultBgColor = Color.argb(210, 200, 30, 40)
    /**
     * onDraw always fills with this paint, so setBgColor and resetBgColor only need to change its
     * color and invalidate.
     */
    private val bgPaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = defaultBgColor; style = Paint.Style.FILL }
    // 外部临时覆盖背景色，调用 resetBgColor() 恢复默认
    fun setBgColor(color: Int) { bgPaint.color = color; invalidate() }
    fun resetBgColor() { bgPaint.color = defaultBgColor; invalidate() }
    /**
     * The path is reused on every draw and reset at the start of onDraw.
     */
    private val bgPath   = Path()
    private val msgView      = TextView(context)
    private val closeView    = TextView(context)
    private val density      = context.resources.displayMetrics.density
    /**
     * These are recomputed from density on each read; at density 2, cornerR is 28 px, padH 24,
     * padV 16 and closeSize 48.
     */
    private val cornerR      get() = density * 14f
    private val padH         get() = density * 12f
    private val padV         get() = density * 8f
    private val closeSize    get() = (24 * density).toInt()

    /** ball 半径，由外部设置 */
    var ballR = 0f
    /**
     * At density 2 with ballR 20, arcR is 36, so the arc end takes 72 px of width.
     */
    private val arcR  get() = ballR + padV  // 弧半径 = ball半径 + paddingV

    /** 公开：弧半径 */
    fun getArcRadius() = arcR
    /** 公开：竖直内边距 */
    fun getPaddingV() = padV

    var mirrored: Boolean = false
        set(value) { field = value; requestLayout(); invalidate() }

    var onClose: (() -> Unit)? = null

    init {
        // A ViewGroup skips onDraw by default; without this the bubble background would never be
        // painted.
        setWillNotDraw(false)

        // 消息文本
        msgView.apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            // Together with the 280 dp width cap in onMeasure, this bounds how large the bubble
            // can grow.
            maxLines = 4
            // Dropping font padding makes the measured height the text height, which onLayout
            // centres vertically.
            includeFontPadding = false
        }

        // 关闭按钮
        closeView.apply {
            text = "×"
            setTextColor(Color.argb(200, 255, 255, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity     = Gravity.CENTER
            isClickable = true
            isFocusable = false
        }

        addView(msgView)
        addView(closeView)
        // A click does nothing while onClose is null.
        closeView.setOnClickListener { onClose?.invoke() }
    }

    fun setMessage(text: String) {
        msgView.text = text
        // Width and height both depend on the text, so a new message needs a fresh measure, not
        // just a redraw.
        requestLayout()
        invalidate()
    }

    // ── 测量 ──────────────────────────────────────────────────────────────────

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets short messages stay narrow, and the unspecified height lets up to four
        // lines fit.
        val maxTextW = (280 * density).toInt()
        msgView.measure(
            MeasureSpec.makeMeasureSpec(maxTextW, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        closeView.measure(
            MeasureSpec.makeMeasureSpec(closeSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(closeSize, MeasureSpec.EXACTLY)
        )

        val textW = msgView.measuredWidth
        val textH = msgView.measuredHeight

        // 内容框高度：至少为 2*arcR（弧直径）
        val h = max(textH.toFloat() + padV * 2, arcR * 2.0f)
        // 气泡内容部分：文字 + padH + closeSize（留空间给关闭按钮）
        val bubbleW = textW + padH * 2 + closeSize
        // 总宽度 = 内容部分 + 弧所占的 2*arcR
        val w = (bubbleW + arcR * 2).toInt()

        // Worked example at density 2 with arcR 36 and text 200x30: h = max(62, 72) = 72, bubbleW
        // = 200+48+48 = 296, w = 296+72 = 368.
        setMeasuredDimension(w, h.toInt())
    }

    // ── 布局 ──────────────────────────────────────────────────────────────────

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // This centres the text vertically; with h 72 and text height 30, textTop is 21.
        val textTop = ((height.toFloat() - msgView.measuredHeight) / 2f).toInt()

        if (!mirrored) {
            // 弧端在左，boxLeft = arcR*2；文本从此右移 padH
            val textLeft = (arcR * 2 + padH).toInt()
            msgView.layout(textLeft, textTop, textLeft + msgView.measuredWidth, textTop + msgView.measuredHeight)
            // The close button sits in a closeSize square at the top-right corner, inside the
            // padH+closeSize space that measuring left after the text.
            closeView.layout(width - closeSize, 0, width, closeSize)
        } else {
            // 弧端在右，直边在 x=0，关闭按钮在左上，文本从 closeSize + padH 开始
            val textLeft = (closeSize + padH).toInt()
            msgView.layout(textLeft, textTop, textLeft + msgView.measuredWidth, textTop + msgView.measuredHeight)
            // The mirrored case puts the close button in the top-left square, before the text's
            // left padding.
            closeView.layout(0, 0, closeSize, closeSize)
        }
    }

    // ── 绘制 ──────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val w  = width.toFloat()
        val h  = height.toFloat()
        val cy = h / 2f   // 弧中心 Y

        // Without a reset, each draw would append a new outline to the old one.
        bgPath.reset()
        if (!mirrored) {
            // 弧端在左：文本段左边有 arcR*2 偏移放弧；
            // 右侧 cornerR 圆角；弧在 Window 内部画，不伸出 Window。
            val boxLeft = arcR * 2.0f
            // The outline runs clockwise along the top edge; each quadTo uses the box corner as
            // its control point to round it off.
            bgPath.moveTo(boxLeft, 0f)
            bgPath.lineTo(w - cornerR, 0f)
            bgPath.quadTo(w, 0f, w, cornerR)
            bgPath.lineTo(w, h - cornerR)
            bgPath.quadTo(w, h, w - cornerR, h)
            // arcTo first draws a line to the circle's bottom point (arcR, cy+arcR), then sweeps
            // -180° through (2*arcR, cy) to its top. The left end is therefore a half-circle of
            // radius arcR curving into the box.
            bgPath.lineTo(boxLeft, h)
            // 左半圆弧：经过 (arcR*2, cy) 回到顶部
            bgPath.arcTo(RectF(0f, cy - arcR, arcR * 2f, cy + arcR), 90f, -180f)
        } else {
            // 弧端在右：直边在左 x=0，左侧 cornerR 圆角；
            // 右侧半圆弧在 Window 内部经过 (w-arcR*2, cy)。
            val boxRight = w - arcR * 2.0f
            bgPath.moveTo(cornerR, 0f)
            bgPath.quadTo(0f, 0f, 0f, cornerR)
            bgPath.lineTo(0f, h - cornerR)
            bgPath.quadTo(0f, h, cornerR, h)
            // The mirrored outline uses the circle at the right edge; a +180° sweep from its
            // bottom passes through (w-2*arcR, cy) to its top.
            bgPath.lineTo(boxRight, h)
            // 右半圆弧：经过 (w-arcR*2, cy) 再回 (boxRight, 0)
            bgPath.arcTo(RectF(w - arcR * 2f, cy - arcR, w, cy + arcR), 90f, 180f)
            // This returns the outline to the top edge at boxRight so that close() can finish
            // along the top back to the first corner.
            bgPath.lineTo(boxRight, 0f)
        }
        bgPath.close()
        canvas.drawPath(bgPath, bgPaint)
    }
}
