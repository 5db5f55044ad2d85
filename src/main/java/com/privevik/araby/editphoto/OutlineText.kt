package com.privevik.araby.editphoto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose text is drawn twice: first stroked in the outline colour, then filled in the
 * normal text colour on top. A width of 0 draws the plain text only.
 */
class OutlineText @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context!!, attrs, defStyleAttr) {

    private var outlineColor = Color.BLACK
    private var outlineWidth = 0f

    // Set while onDraw swaps the text colour, so the swap does not schedule another draw.
    private var drawingOutline = false

    fun setOutlineColor(color: Int) {
        outlineColor = color
        invalidate()
    }

    fun setOutlineWidth(width: Float) {
        outlineWidth = width
        invalidate()
    }

    override fun invalidate() {
        if (!drawingOutline) super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (outlineWidth <= 0f) {
            super.onDraw(canvas)
            return
        }
        val textColorList = textColors
        drawingOutline = true
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = outlineWidth
        setTextColor(outlineColor)
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        setTextColor(textColorList)
        super.onDraw(canvas)
        drawingOutline = false
    }
}
