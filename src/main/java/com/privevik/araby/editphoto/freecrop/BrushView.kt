package com.privevik.araby.editphoto.freecrop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the brush outline: a circle of radius width at (centerx, centery - offset). It does not
 * handle touches, which go on to the TouchView beneath.
 */
class BrushView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var offset = 0
    private var centerx = 0f
    private var centery = 0f
    private var brushWidth = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    fun setCenterx(x: Float) {
        centerx = x
    }

    fun setCentery(y: Float) {
        centery = y
    }

    fun setWidth(width: Float) {
        brushWidth = width
    }

    override fun onDraw(canvas: Canvas) {
        if (brushWidth <= 0f) return
        val cy = centery - offset
        // A dark ring inside a light one keeps the outline visible on any image.
        paint.color = Color.WHITE
        canvas.drawCircle(centerx, cy, brushWidth, paint)
        paint.color = Color.DKGRAY
        canvas.drawCircle(centerx, cy, brushWidth - paint.strokeWidth, paint)
    }
}
