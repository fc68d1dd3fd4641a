package com.elmedor.xiaohongmao.service

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

/**
 * Draws the given layers stacked in array order, first layer at the bottom.
 */
class BallDrawable internal constructor(layers: Array<Drawable>) : LayerDrawable(layers)
