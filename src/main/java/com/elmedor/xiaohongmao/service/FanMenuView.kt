/*
 * Draws a fan of ring sectors around the view centre and maps touches back to them. onDraw and hit
 * walk the items in the same order from startAngleDeg. Each item takes its angle from setSpans or
 * from defaultSpan, and gapDeg is skipped between items, so drawing and hit testing land on the
 * same sectors. Both radii scale with the view width. Down and move events highlight the sector
 * under the finger. Up runs that item's onClick, or onCenterClick when released inside the inner
 * radius.
 */
package com.elmedor.xiaohongmao.service

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * 扇形菜单：若干段环形扇区，段间留 gapDeg 空隙，默认均分 totalSpan 度。
 *
 * 坐标系（Canvas，y 向下）：
 *   0°=右  90°=下  180°=左  270°(-90°)=上
 */
class FanMenuView(context: Context) : View(context) {

    // 菜单项：标签、颜色、点击回调
    data class FanItem(
        val label: String, val color: Int, val onClick: () -> Unit
    )

    /**
     * The list order is the angular order, both for drawing and for the index that hit returns.
     */
    private val items = mutableListOf<FanItem>()

    private val gapDeg   = 20f    // 段间空隙
    /**
     * With 4 items, defaultSpan = (280 - 3*20) / 4 = 55°.
     */
    private val totalSpan = 280f  // 所有段（含空隙）合计跨越角度

    // 从哪个角度开始画；设置后重绘
    var startAngleDeg = -130f
        set(value) { field = value; invalidate() }

    /**
     * Both radii come from the width alone; at width 400, innerR is 56 and outerR is 92.
     */
    private val innerR  get() = width * 0.14f
    private val outerR  get() = width * 0.23f

    private val paintFill   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintText   = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 32f; isFakeBoldText = true
    }
    private val paintShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(60, 0, 0, 0)
        maskFilter = BlurMaskFilter(14f, BlurMaskFilter.Blur.NORMAL)
    }

    var onCenterClick: (() -> Unit)? = null
    /**
     * A value of -1 means no sector is highlighted.
     */
    private var pressedIdx     = -1
    /**
     * Spans apply by index; any item past the end of this list falls back to defaultSpan.
     */
    private var itemSpans      = listOf<Float>()  // 每段角度；未给出的段用均分角度

    // 每段默认角度（均分）
    private val defaultSpan get() = (totalSpan - gapDeg * (items.size - 1)) / items.size

    fun setItems(vararg fanItems: FanItem) {
        items.clear()
        items.addAll(fanItems)
        invalidate()
    }

    /**
     * 按段设置各自角度。
     * @param spans 每段扇形角度（度），实际跨越角度 = sum(spans) + gapDeg*(n-1)
     * 不调用则均分。
     */
    fun setSpans(vararg spans: Float) {
        itemSpans = spans.toList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Returning early also keeps defaultSpan, which divides by items.size, from being read
        // with no items.
        if (items.isEmpty()) return
        val cx = width/2f; val cy = height/2f
        // 逐段累加起始角度
        var cursor = startAngleDeg
        // With startAngleDeg -130, 4 items and 55° each, the sectors are -130..-75, -55..0, 20..75
        // and 95..150, ending at -130+280.
        items.forEachIndexed { i, item ->
            val span = itemSpans.getOrNull(i) ?: defaultSpan
            val mid  = cursor + span / 2f

            // The shadow is drawn first, offset by (2,3), so the fill covers it except at that
            // offset.
            canvas.drawPath(buildArcPath(cx+2, cy+3, innerR, outerR, cursor, span), paintShadow)
            paintFill.color = if (i == pressedIdx) darken(item.color) else item.color
            canvas.drawPath(buildArcPath(cx, cy, innerR, outerR, cursor, span), paintFill)

            drawCurvedLabel(canvas, cx, cy, item.label, mid, span)
            cursor += span + gapDeg  // 下一段起始
        }
    }

    private fun drawCurvedLabel(canvas: Canvas, cx: Float, cy: Float, label: String, midDeg: Float, spanDeg: Float) {
        val midR    = (innerR + outerR) / 2f
        val totalLen  = paintText.measureText(label)
        // This converts text length to an angle, length/radius in radians; an 80 px label on a 74
        // px radius needs about 62°.
        val arcSpan   = Math.toDegrees(totalLen.toDouble() / midR).toFloat()

        // 标准化角度到 0~360
        var norm = midDeg % 360f
        if (norm < 0f) norm += 360f

        val path = Path()
        val oval = RectF(cx - midR, cy - midR, cx + midR, cy + midR)

        // Lower-half labels run counter-clockwise and upper-half ones run clockwise, so text reads
        // left to right and upright on both halves.
        if (norm in 0f..180f) {
            // 下半区：逆时针路径
            path.addArc(oval, midDeg + arcSpan / 2f, -arcSpan)
        } else {
            // 上半区：顺时针路径
            path.addArc(oval, midDeg - arcSpan / 2f, arcSpan)
        }
        // The 0.35*textSize offset (11.2 px at size 32) moves the glyphs off the path line.
        canvas.drawTextOnPath(label, path, 0f, paintText.textSize * 0.35f, paintText)
    }

    private fun buildArcPath(cx: Float, cy: Float, inner: Float, outer: Float,
                             startDeg: Float, sweepDeg: Float): Path {
        return Path().apply {
            // The outer arc sweeps forward and the inner arc sweeps back; each arcTo joins with a
            // straight radial line, and close() adds the other one.
            arcTo(RectF(cx - outer, cy - outer, cx + outer, cy + outer), startDeg, sweepDeg)
            arcTo(RectF(cx - inner, cy - inner, cx + inner, cy + inner), startDeg + sweepDeg, -sweepDeg)
            close()
        }
    }

    private fun darken(c: Int): Int {
        val hsv = FloatArray(3); Color.colorToHSV(c, hsv)
        // Hue and saturation stay the same; only brightness drops to 72%.
        hsv[2] *= 0.72f; return Color.HSVToColor(hsv)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val cx = width/2f; val cy = height/2f
        val dx = e.x - cx; val dy = e.y - cy
        val dist = Math.sqrt((dx*dx+dy*dy).toDouble()).toFloat()
        when (e.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                { pressedIdx = if (dist in innerR..outerR) hit(dx, dy) else -1; invalidate() }
            MotionEvent.ACTION_UP -> {
                // A release inside the inner radius counts as a centre click and skips the item
                // check.
                if (dist < innerR) { pressedIdx = -1; invalidate(); onCenterClick?.invoke(); return true }
                // The hit is recomputed at the release point, so sliding off the sector before
                // lifting runs no item.
                val idx = if (dist in innerR..outerR) hit(dx, dy) else -1
                pressedIdx = -1; invalidate()
                if (idx >= 0) items[idx].onClick.invoke()
            }
            MotionEvent.ACTION_CANCEL -> { pressedIdx = -1; invalidate() }
            else -> return super.onTouchEvent(e)
        }
        // Returning true claims the gesture so the view keeps receiving the following move and up
        // events.
        return true
    }

    /**
     * For example, -130 becomes 230, putting angles in the same 0 to 360 range as atan2 results
     * after norm.
     */
    private fun norm(a: Float): Float { val r = a % 360f; return if (r < 0f) r + 360f else r }

    private fun hit(dx: Float, dy: Float): Int {
        // atan2 works in the y-down canvas frame, so a point straight below the centre gives 90°,
        // matching the drawing angles.
        val ang = norm(Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat())
        var cursor = startAngleDeg
        items.forEachIndexed { i, _ ->
            val span = itemSpans.getOrNull(i) ?: defaultSpan
            val s = norm(cursor); val e = norm(cursor + span)
            // When a sector crosses 0°, e is less than s; sector -55..0 gives s 305 and e 0, so
            // the check becomes ang >= 305 or ang <= 0.
            if (if (e >= s) ang in s..e else ang >= s || ang <= e) return i
            cursor += span + gapDeg
        }
        // Angles that fall in a gap or past the last sector match nothing.
        return -1
    }
}
