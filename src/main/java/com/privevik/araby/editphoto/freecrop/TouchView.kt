package com.privevik.araby.editphoto.freecrop

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.hypot

/**
 * Shows its bitmap through a matrix that starts as the identity, so a fresh view maps touches 1:1
 * to bitmap pixels. Two fingers zoom (by the ratio of their spacing, about their midpoint) and pan
 * (by the midpoint's movement); one finger pans only when setPan(true). A bitmap pixel under a
 * touch is (touch - getTransForm()) / getCurrentZoom().
 */
class TouchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val zoomMatrix = Matrix()
    private val values = FloatArray(9)

    private var pan = true
    private var zooming = false
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpacing = 0f

    init {
        scaleType = ImageView.ScaleType.MATRIX
        imageMatrix = zoomMatrix
    }

    fun setPan(pan: Boolean) {
        this.pan = pan
    }

    fun getCurrentZoom(): Float {
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    fun getTransForm(): PointF {
        zoomMatrix.getValues(values)
        return PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                zooming = false
                lastX = event.x
                lastY = event.y
            }
            // The finger set changed: the next move starts a fresh two-finger gesture.
            MotionEvent.ACTION_POINTER_DOWN -> zooming = false
            MotionEvent.ACTION_POINTER_UP -> {
                zooming = false
                val kept = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(kept)
                lastY = event.getY(kept)
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    val midX = (event.getX(0) + event.getX(1)) / 2f
                    val midY = (event.getY(0) + event.getY(1)) / 2f
                    val spacing = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                    if (zooming && lastSpacing > 0f) {
                        zoomMatrix.postTranslate(midX - lastX, midY - lastY)
                        val zoom = getCurrentZoom()
                        val target = (zoom * spacing / lastSpacing).coerceIn(MIN_ZOOM, MAX_ZOOM)
                        zoomMatrix.postScale(target / zoom, target / zoom, midX, midY)
                        imageMatrix = zoomMatrix
                    }
                    zooming = true
                    lastX = midX
                    lastY = midY
                    lastSpacing = spacing
                } else if (pan && !zooming) {
                    zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
                    imageMatrix = zoomMatrix
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> zooming = false
        }
        return true
    }

    private companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 8f
    }
}
