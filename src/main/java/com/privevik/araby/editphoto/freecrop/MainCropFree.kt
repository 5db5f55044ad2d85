/*
 * Lets the user erase parts of an image with finger strokes and returns the result with the erased
 * areas transparent. onCreate doubles the shared input bitmap and calls setBitMap. setBitMap fits
 * that bitmap to the screen and sets up two bitmaps: a baseline and a displayed bitmap that
 * strokes are painted into. TouchListener maps each touch from screen to bitmap coordinates using
 * the TouchView's zoom and translation, then erases along the current Path. Finished strokes are
 * kept with their widths for undo, and updateCanvas rebuilds the display from the baseline plus
 * those strokes. Saving rebuilds the erasure at the doubled size, halves it and stores it back in
 * BitmapHelper.
 */
package com.privevik.araby.editphoto.freecrop

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar

import com.privevik.araby.R
import com.privevik.araby.editphoto.BitmapHelper

import java.util.Vector

class MainCropFree : AppCompatActivity() {
    /**
     * Bitmap shown in touchView and drawn into through canvasMaster; erased pixels live here.
     */
    private var bitmapMaster: Bitmap? = null
    private var currentx = 0f
    private var currenty = 0f

    /**
     * Stroke in progress, in bitmap pixel coordinates rather than screen coordinates.
     */
    private var drawingPath: Path? = null
    /**
     * Counts move events of the current stroke, stopping at initialDrawingCountLimit.
     */
    private var initialDrawingCount = 0
    /**
     * Once true, events with more than one pointer keep erasing instead of being passed to
     * touchView for pan and zoom.
     */
    private var isMultipleTouchErasing = false
    /**
     * Set when any point of the current stroke lands inside the bitmap; strokes that never do are
     * not committed.
     */
    private var isTouchOnBitmap = false

    /**
     * Baseline for updateCanvas; strokes pushed out of the undo list are painted permanently into
     * it.
     */
    private var lastEditedBitmap: Bitmap? = null
    private lateinit var mContext: Context

    private var mainViewSize: Point? = null
    /**
     * 0 is idle, 1 is single-finger erasing, 2 is a multi-touch gesture handled by touchView.
     */
    private var mode: Int = 0
    /**
     * Subtracted from touch y before mapping to the bitmap and passed to brushView; onCreate sets
     * it to 0.
     */
    private var offset = 250

    private var originalBitmap: Bitmap? = null
    private var resizedBitmap: Bitmap? = null
    private var highResolutionOutput: Bitmap? = null

    private var imageViewWidth: Int = 0
    private var imageViewHeight: Int = 0

    private var touchView: TouchView? = null
    private var brushView: BrushView? = null

    private var updatedBrushSize = 0
    private var canvasMaster: Canvas? = null
    private var rlImageViewContainer: RelativeLayout? = null
    /**
     * paths and brushSizes are parallel: brushSizes[i] is the stroke width used for paths[i].
     */
    private var paths: ArrayList<Path> = ArrayList()
    /**
     * Receives undone strokes and is emptied when a new stroke starts.
     */
    private var redoPaths: ArrayList<Path> = ArrayList()
    private var brushSizes: Vector<Int> = Vector()
    private var canUndo = false
    /**
     * True only when resizeBitmapByCanvas produced a downscaled copy; makeHighResolutionOutput
     * branches on it.
     */
    private var isImageResized = false

    /**
     * After 20 move events a stroke counts as established and a second finger no longer cancels
     * it.
     */
    private val initialDrawingCountLimit = 20

    /**
     * At most 15 strokes can be undone; older ones are painted permanently into lastEditedBitmap.
     */
    private val undoLimit = 15

    /**
     * Brush width in screen pixels. The seek bar maps progress 0..150 to a width of 15..165.
     */
    private var brushSize = 30f

    lateinit var brushSizeControl: AppCompatSeekBar

    lateinit var waitDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.activity_crop)
        mContext = this
        val actionBar = this.supportActionBar!!
        actionBar.title = getString(R.string.app_ic_3)
        actionBar.setDisplayHomeAsUpEnabled(true)
        drawingPath = Path()
        mainViewSize = Point()
        windowManager.defaultDisplay.getSize(mainViewSize)

        waitDialog = Dialog(mContext)
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        waitDialog.setCancelable(false)
        waitDialog.setContentView(R.layout.dialog_wait)
        waitDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        brushSizeControl = findViewById(R.id.strSize)
        touchView = findViewById(R.id.drawingImageView)
        brushView = findViewById(R.id.brushContainingView)
        rlImageViewContainer = findViewById(R.id.rl_image_view_container)
        // The container is given the full display height, so the image is fitted to the whole
        // display size.
        rlImageViewContainer!!.layoutParams.height = mainViewSize!!.y
        imageViewWidth = mainViewSize!!.x
        imageViewHeight = rlImageViewContainer!!.layoutParams.height
        touchView!!.setOnTouchListener(TouchListener())

        offset = 0

        brushSizeControl.max = 150
        // Progress is brushSize minus 15, so the default 30 starts the bar at 15.
        brushSizeControl.progress = (brushSize - 15).toInt()
        brushSizeControl.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                brushSize = ((progress + 15).toFloat())
                brushView!!.setWidth(brushSize / 2)
                brushView!!.invalidate()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        val source = BitmapHelper.instance.bitmap!!
        // Doubles each dimension without filtering; saveImage halves again, so 500x300 becomes
        // 1000x600 and is returned as 500x300.
        originalBitmap = Bitmap.createScaledBitmap(source, source.width * 2, source.height * 2, false)
        setBitMap()
        // Places the brush preview at a quarter of the display width and height.
        updateBrush((mainViewSize!!.x / 4).toFloat(), (mainViewSize!!.y / 4).toFloat())
    }

    fun resetPathArrays() {
        canUndo = false
        paths.clear()
        redoPaths.clear()
        brushSizes.clear()
    }

    /**
     * Drops the last committed stroke and its width, then replays the rest over lastEditedBitmap.
     * Strokes already painted into that baseline cannot come back.
     */
    fun undo() {
        if (canUndo) {
            val pathsSize = paths.size
            if (pathsSize > 0) {
                if (pathsSize == 1) {
                    canUndo = false
                }
                redoPaths.add(paths.removeAt(pathsSize - 1))
                brushSizes.removeAt(pathsSize - 1)
                updateCanvas()
            }
        }
    }

    /**
     * Rebuilds all working bitmaps from originalBitmap and clears stroke history; later steps
     * depend on resizedBitmap existing first.
     */
    private fun setBitMap() {
        isImageResized = false
        if (resizedBitmap != null) {
            resizedBitmap!!.recycle()
            resizedBitmap = null
        }
        if (bitmapMaster != null) {
            bitmapMaster!!.recycle()
            bitmapMaster = null
        }
        canvasMaster = null
        resizedBitmap = resizeBitmapByCanvas()
        // A mutable copy is required because updateLastEditedBitmapForUndoLimit draws onto it
        // through a Canvas.
        lastEditedBitmap = resizedBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
        // Kept separate from lastEditedBitmap so updateCanvas can restore erased pixels by
        // redrawing the baseline.
        bitmapMaster = Bitmap.createBitmap(
            lastEditedBitmap!!.width,
            lastEditedBitmap!!.height, Bitmap.Config.ARGB_8888
        )
        canvasMaster = Canvas(bitmapMaster!!)
        canvasMaster!!.drawBitmap(lastEditedBitmap!!, 0f, 0f, null)
        touchView!!.setImageBitmap(bitmapMaster!!)
        resetPathArrays()
        touchView!!.setPan(false)
        brushView!!.invalidate()
    }

    /**
     * Fits the image to the view: landscape images match the view width, others match the view
     * height. For example, 2000x1000 in a 1080-wide view gives 1080x540 at ratio 0.54. If fitting
     * would enlarge either side, originalBitmap itself is returned unscaled.
     */
    private fun resizeBitmapByCanvas(): Bitmap? {
        val width = originalBitmap!!.width.toFloat()
        val height = originalBitmap!!.height.toFloat()
        val newWidth: Float
        val newHeight: Float
        if (width > height) {
            newWidth = imageViewWidth.toFloat()
            newHeight = imageViewWidth * height / width
        } else {
            newHeight = imageViewHeight.toFloat()
            newWidth = imageViewHeight * width / height
        }
        if (newWidth <= width && newHeight <= height) {
            val resizedBitmap = Bitmap.createBitmap(newWidth.toInt(), newHeight.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resizedBitmap)
            val ratio = newWidth / width
            val matrix = Matrix()
            // In both branches height*ratio equals newHeight, so this vertical shift comes out at
            // about zero.
            matrix.postTranslate(0f, (newHeight - height * ratio) / 2f)
            matrix.preScale(ratio, ratio)
            val paint = Paint()
            paint.isFilterBitmap = true
            canvas.drawBitmap(originalBitmap!!, matrix, paint)
            isImageResized = true
            return resizedBitmap
        }
        return originalBitmap
    }

    private inner class TouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val action = event.action
            // A second finger before the stroke is established turns the gesture over to
            // touchView.
            if (event.pointerCount != 1 && !isMultipleTouchErasing) {
                // Erases the partly drawn stroke by replaying only committed strokes, then starts
                // the path fresh.
                if (initialDrawingCount > 0) {
                    updateCanvas()
                    drawingPath!!.reset()
                    initialDrawingCount = 0
                }
                touchView!!.onTouchEvent(event)
                mode = 2
            } else if (action == MotionEvent.ACTION_DOWN) {
                isTouchOnBitmap = false
                // touchView also sees the down event, so a following pan or zoom starts from this
                // position.
                touchView!!.onTouchEvent(event)
                mode = 1
                initialDrawingCount = 0
                isMultipleTouchErasing = false
                moveTopoint(event.x, event.y)
                updateBrush(event.x, event.y)
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (mode == 1) {
                    currentx = event.x
                    currenty = event.y
                    updateBrush(currentx, currenty)
                    lineTopoint(bitmapMaster, currentx, currenty)
                    drawOnTouchMove()
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // A stroke is saved for undo only if at least one of its points fell inside the
                // bitmap.
                if (mode == 1 && isTouchOnBitmap) {
                    addDrawingPathToArrayList()
                }
                isMultipleTouchErasing = false
                initialDrawingCount = 0
                mode = 0
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
                mode = 0
            }
            return true
        }
    }

    /**
     * Converts screen to bitmap pixels as (screen minus translation) / zoom, truncated. For
     * example, x 540 with translation 40 at zoom 2 gives 250. Dividing the brush by zoom keeps its
     * size on screen the same: 30 at zoom 2 becomes 15 bitmap pixels.
     */
    private fun moveTopoint(startx: Float, starty: Float) {
        val zoom = getImageViewZoom()
        val py = starty - offset.toFloat()
        // A new stroke makes earlier undone strokes unreachable.
        if (redoPaths.size > 0) {
            redoPaths.clear()
        }
        val p = getImageViewTranslation()
        drawingPath!!.moveTo(
            ((startx - p.x) / zoom).toInt().toFloat(), ((py - p.y) / zoom).toInt()
                .toFloat()
        )
        updatedBrushSize = (brushSize / zoom).toInt()
    }

    private fun lineTopoint(bm: Bitmap?, startx: Float, starty: Float) {
        if (initialDrawingCount < initialDrawingCountLimit) {
            initialDrawingCount++
            if (initialDrawingCount == initialDrawingCountLimit) {
                isMultipleTouchErasing = true
            }
        }
        val zoom = getImageViewZoom()
        val py = starty - offset.toFloat()
        val p: PointF = getImageViewTranslation()
        val bitmapxPosition = ((startx - p.x) / zoom).toInt()
        val bitmapyPosition = ((py - p.y) / zoom).toInt()
        // bm is bitmapMaster here. The bounds are strict, so row 0 and column 0 do not count as on
        // the bitmap.
        if (!isTouchOnBitmap && bitmapxPosition > 0 && bitmapxPosition < bm!!.width && bitmapyPosition > 0
            && bitmapyPosition < bm.height
        ) {
            isTouchOnBitmap = true
        }
        drawingPath!!.lineTo(bitmapxPosition.toFloat(), bitmapyPosition.toFloat())
    }

    private fun addDrawingPathToArrayList() {
        // When the list is full, the oldest stroke is painted into the baseline before removal, so
        // rebuilds still show it.
        if (paths.size >= undoLimit) {
            updateLastEditedBitmapForUndoLimit()
            paths.removeAt(0)
            brushSizes.removeAt(0)
        }
        if (paths.size == 0) {
            canUndo = true
        }
        paths.add(drawingPath!!)
        brushSizes.add(updatedBrushSize)
        // A fresh Path keeps the committed one from being extended by the next stroke.
        drawingPath = Path()
    }

    /**
     * Redraws the whole current path on every move. A transparent colour with SRC mode writes
     * alpha 0 instead of blending, which erases the pixels.
     */
    private fun drawOnTouchMove() {
        val p = Paint()
        p.strokeWidth = updatedBrushSize.toFloat()
        p.color = Color.TRANSPARENT
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        p.strokeJoin = Paint.Join.ROUND
        p.strokeCap = Paint.Cap.ROUND
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        canvasMaster!!.drawPath(drawingPath!!, p)
        touchView!!.invalidate()
    }

    /**
     * Called before the oldest entry is removed, so paths[0] and brushSizes[0] still refer to it.
     */
    fun updateLastEditedBitmapForUndoLimit() {
        val canvas = Canvas(lastEditedBitmap!!)
        val currentHelperPaintStrokeSize = brushSizes.get(0)
        val p = Paint()
        p.color = Color.TRANSPARENT
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        p.strokeJoin = Paint.Join.ROUND
        p.strokeCap = Paint.Cap.ROUND
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        p.strokeWidth = currentHelperPaintStrokeSize.toFloat()
        canvas.drawPath(paths.get(0), p)
    }

    /**
     * Clears the displayed bitmap, redraws the baseline and replays every committed stroke with
     * its own width.
     */
    private fun updateCanvas() {
        canvasMaster!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvasMaster!!.drawBitmap(lastEditedBitmap!!, 0f, 0f, null)
        for (i in paths.indices) {
            val currentHelperPaintStrokeSize = brushSizes.get(i)
            val p = Paint()
            p.color = Color.TRANSPARENT
            p.style = Paint.Style.STROKE
            p.isAntiAlias = true
            p.strokeJoin = Paint.Join.ROUND
            p.strokeCap = Paint.Cap.ROUND
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            p.strokeWidth = currentHelperPaintStrokeSize.toFloat()
            canvasMaster!!.drawPath(paths.get(i), p)
        }
        touchView!!.invalidate()
    }

    fun updateBrush(x: Float, y: Float) {

        brushView!!.setOffset(offset)
        brushView!!.setCenterx(x)
        brushView!!.setCentery(y)
        brushView!!.setWidth(brushSize / 2)
        brushView!!.invalidate()

    }

    fun getImageViewZoom(): Float {
        return touchView!!.getCurrentZoom()
    }

    fun getImageViewTranslation(): PointF {
        return touchView!!.getTransForm()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Repaints before recycling, while the bitmaps are still valid.
        updateCanvas()
        if (lastEditedBitmap != null) {
            lastEditedBitmap!!.recycle()
            lastEditedBitmap = null
        }
        if (originalBitmap != null) {
            originalBitmap!!.recycle()
            originalBitmap = null
        }
        if (resizedBitmap != null) {
            resizedBitmap!!.recycle()
            resizedBitmap = null
        }
        if (bitmapMaster != null) {
            bitmapMaster!!.recycle()
            bitmapMaster = null
        }
    }

    /**
     * For a downscaled image, builds a full-size white mask and cuts it with the upscaled
     * bitmapMaster using DST_OUT, so the mask stays opaque only where pixels were erased. The
     * second DST_OUT removes those areas from originalBitmap. A fully erased pixel gives an opaque
     * mask pixel and a transparent output pixel.
     */
    private fun makeHighResolutionOutput() {
        if (isImageResized) {
            val highResolutionWidth = originalBitmap!!.width
            val highResolutionHeight = originalBitmap!!.height
            val bitmapToCrop = Bitmap.createBitmap(highResolutionWidth, highResolutionHeight, originalBitmap!!.config)
            val cropperCanvas = Canvas(bitmapToCrop)
            val bitmapManualCropPaint = Paint()
            bitmapManualCropPaint.color = Color.WHITE
            val sourceRectForMaster = Rect(0, 0, bitmapMaster!!.width, bitmapMaster!!.height)
            val destinRectForCropper = Rect(0, 0, highResolutionWidth, highResolutionHeight)
            cropperCanvas.drawRect(destinRectForCropper, bitmapManualCropPaint)
            bitmapManualCropPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            // The whole displayed bitmap is stretched over the whole original size.
            cropperCanvas.drawBitmap(bitmapMaster!!, sourceRectForMaster, destinRectForCropper, bitmapManualCropPaint)
            if (highResolutionOutput != null) {
                highResolutionOutput = null
            }
            highResolutionOutput = Bitmap.createBitmap(
                highResolutionWidth, highResolutionHeight,
                originalBitmap!!.config
            )
            val canvas1 = Canvas(highResolutionOutput!!)
            canvas1.drawBitmap(originalBitmap!!, 0f, 0f, null)
            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            canvas1.drawBitmap(bitmapToCrop, 0f, 0f, paint)
            if (!bitmapToCrop.isRecycled) {
                bitmapToCrop.recycle()
            }
        } else {
            if (highResolutionOutput != null) {
                highResolutionOutput = null
            }
            // Without downscaling, bitmapMaster already has the original size, so a copy is used.
            highResolutionOutput = bitmapMaster!!.copy(bitmapMaster!!.config, true)
        }
    }

    private fun saveImage() {
        waitDialog.show()
        makeHighResolutionOutput()
        // Halving undoes the doubling from onCreate, so 1000x600 becomes 500x300.
        var finalOutput = Bitmap.createScaledBitmap(
            highResolutionOutput!!,
            highResolutionOutput!!.width / 2,
            highResolutionOutput!!.height / 2,
            false
        )
        // The result goes back through the same BitmapHelper the input was read from.
        BitmapHelper.instance.bitmap = finalOutput
        waitDialog.dismiss()
        setResult(RESULT_OK, Intent())
        finish()
    }


    override fun onSupportNavigateUp(): Boolean {
        // Leaves without saving.
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.crop_menu, menu)
        return true
    }


    /**
     * Save builds and returns the result; undo removes the last stroke.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.save -> {
                saveImage()
                true
            }
            R.id.undo -> {
                undo()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
