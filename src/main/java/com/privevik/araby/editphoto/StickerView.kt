package com.privevik.araby.editphoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import com.privevik.araby.R
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A movable image layer, sized to the whole editing area. The bitmap is drawn through a matrix:
 * one finger on the bitmap drags it, and the bottom-right control scales (distance from the
 * centre) and rotates (angle around the centre). In edit mode a frame is drawn with the delete
 * (top-left), opacity (top-right) and resize (bottom-right) controls on its corners. Touches that
 * hit neither the bitmap nor a shown control return false, so the views beneath get them.
 */
class StickerView(context: Context) : View(context) {

    interface OperationListener {
        fun onDeleteClick()
        fun onEdit(stickerView: StickerView?)
        fun onTop(stickerView: StickerView?)
    }

    private val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_delete)
    private val resizeIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_resize)
    private val topIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_top)

    private val stickerMatrix = Matrix()
    private val inverse = Matrix()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.GRAY
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val framePath = Path()

    // Corners of the bitmap, in its own and in view coordinates: top-left, top-right,
    // bottom-right, bottom-left.
    private val bitmapCorners = FloatArray(8)
    private val corners = FloatArray(8)
    private val point = FloatArray(2)

    private var bitmap: Bitmap? = null
    private var placed = false
    private var inEdit = false
    private var listener: OperationListener? = null

    private var mode = NONE
    private var lastX = 0f
    private var lastY = 0f
    private var lastDistance = 0f
    private var lastAngle = 0f

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h).copyInto(bitmapCorners)
        placed = false
        placeIfSized()
        invalidate()
    }

    fun setInEdit(inEdit: Boolean) {
        this.inEdit = inEdit
        invalidate()
    }

    fun setOperationListener(listener: OperationListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        placeIfSized()
    }

    /** Centres the bitmap at its own size the first time the view has a size. */
    private fun placeIfSized() {
        val bmp = bitmap ?: return
        if (placed || width == 0 || height == 0) return
        stickerMatrix.setTranslate((width - bmp.width) / 2f, (height - bmp.height) / 2f)
        placed = true
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        canvas.drawBitmap(bmp, stickerMatrix, bitmapPaint)
        if (!inEdit) return
        mapCorners()
        framePath.reset()
        framePath.moveTo(corners[0], corners[1])
        framePath.lineTo(corners[2], corners[3])
        framePath.lineTo(corners[4], corners[5])
        framePath.lineTo(corners[6], corners[7])
        framePath.close()
        canvas.drawPath(framePath, framePaint)
        drawIcon(canvas, deleteIcon, corners[0], corners[1])
        drawIcon(canvas, topIcon, corners[2], corners[3])
        drawIcon(canvas, resizeIcon, corners[4], corners[5])
    }

    private fun drawIcon(canvas: Canvas, icon: Bitmap, x: Float, y: Float) {
        canvas.drawBitmap(icon, x - icon.width / 2f, y - icon.height / 2f, null)
    }

    private fun mapCorners() {
        stickerMatrix.mapPoints(corners, bitmapCorners)
    }

    private fun onIcon(icon: Bitmap, cx: Float, cy: Float, x: Float, y: Float): Boolean =
        hypot(x - cx, y - cy) <= maxOf(icon.width, icon.height) / 2f

    private fun onBitmap(bmp: Bitmap, x: Float, y: Float): Boolean {
        if (!stickerMatrix.invert(inverse)) return false
        point[0] = x
        point[1] = y
        inverse.mapPoints(point)
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bmp.width && point[1] <= bmp.height
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bmp = bitmap ?: return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mapCorners()
                mode = when {
                    inEdit && onIcon(deleteIcon, corners[0], corners[1], x, y) -> DELETE
                    inEdit && onIcon(topIcon, corners[2], corners[3], x, y) -> TOP
                    inEdit && onIcon(resizeIcon, corners[4], corners[5], x, y) -> RESIZE
                    onBitmap(bmp, x, y) -> DRAG
                    else -> NONE
                }
                if (mode == NONE) return false
                if (mode == DRAG && !inEdit) listener?.onEdit(this)
                if (mode == RESIZE) {
                    centre()
                    lastDistance = hypot(x - point[0], y - point[1])
                    lastAngle = angle(x - point[0], y - point[1])
                }
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == DRAG) {
                    stickerMatrix.postTranslate(x - lastX, y - lastY)
                    invalidate()
                } else if (mode == RESIZE) {
                    resize(x, y)
                    invalidate()
                }
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_UP -> {
                mapCorners()
                if (mode == DELETE && onIcon(deleteIcon, corners[0], corners[1], x, y)) {
                    listener?.onDeleteClick()
                } else if (mode == TOP && onIcon(topIcon, corners[2], corners[3], x, y)) {
                    listener?.onTop(this)
                }
                mode = NONE
            }
            MotionEvent.ACTION_CANCEL -> mode = NONE
        }
        return true
    }

    /** Scales by the change in distance and rotates by the change in angle around the centre. */
    private fun resize(x: Float, y: Float) {
        centre()
        val cx = point[0]
        val cy = point[1]
        val distance = hypot(x - cx, y - cy)
        val angle = angle(x - cx, y - cy)
        if (lastDistance > 0f) {
            val scale = distance / lastDistance
            // Stops shrinking once the shorter side would be smaller than a control.
            val shortSide = minOf(hypot(corners[2] - corners[0], corners[3] - corners[1]),
                hypot(corners[6] - corners[0], corners[7] - corners[1]))
            if (scale >= 1f || shortSide * scale >= resizeIcon.width) {
                stickerMatrix.postScale(scale, scale, cx, cy)
            }
        }
        stickerMatrix.postRotate(angle - lastAngle, cx, cy)
        lastDistance = distance
        lastAngle = angle
    }

    /** Leaves the bitmap's centre in view coordinates in point, and its corners in corners. */
    private fun centre() {
        mapCorners()
        point[0] = (corners[0] + corners[4]) / 2f
        point[1] = (corners[1] + corners[5]) / 2f
    }

    private fun angle(dx: Float, dy: Float): Float =
        Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()

    private companion object {
        const val NONE = 0
        const val DRAG = 1
        const val RESIZE = 2
        const val DELETE = 3
        const val TOP = 4
    }
}
