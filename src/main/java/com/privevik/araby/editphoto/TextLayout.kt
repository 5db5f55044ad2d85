/*
 * Builds a text overlay: this FrameLayout stacks an OutlineText, a highlight image and two
 * shrunken top-corner icons, then centers itself inside a new RelativeLayout sized to
 * ActivityEditor.imageView. Callers attach container, which already holds this view. After the
 * first layout pass, listeners inset the text and highlight by half an icon height. setFocus
 * toggles the highlight and both icons together, and the stroke setters pass straight to the
 * OutlineText.
 */
package com.privevik.araby.editphoto

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.privevik.araby.R

class TextLayout(context: Context?) : FrameLayout(context!!) {
    /**
     * Returns the OutlineText, which is assigned in init, typed as a TextView.
     */
    val textView: TextView? get() = outlineText

    /**
     * These five numbers are only stored here; no code in this class reads them.
     */
    var sizeNo: Int = 0
    var colorNo: Int = 0
    var strokeNo: Int = 0
    var strokeCNo: Int = 0
    var fontNo: Int = 0

    var container: RelativeLayout? = null
    private var outlineText: OutlineText? = null
    private var highlight: ImageView? = null
    var deleteIcon: ImageView? = null
    var sizeIcon: ImageView? = null

    init {
        setClipChildren(false)

        container = RelativeLayout(context)
        // The width and height are read once, here; before the image view has been laid out they
        // are zero.
        container!!.setLayoutParams(
            LayoutParams(
                ActivityEditor.imageView.getWidth(),
                ActivityEditor.imageView.getHeight(),
                Gravity.CENTER
            )
        )

        outlineText = OutlineText(context)
        outlineText!!.setLayoutParams(
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.FILL
            )
        )
        outlineText!!.setGravity(Gravity.CENTER)

        highlight = ImageView(context)
        highlight!!.setImageResource(R.drawable.highlight_rec)
        highlight!!.setLayoutParams(
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.FILL
            )
        )
        highlight!!.setVisibility(VISIBLE)

        val dBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_y_delete)
        try {
            // Shows the icon at 37% of its decoded bitmap size, so a 120 by 120 bitmap becomes 44
            // by 44 pixels.
            val tempW = (dBitmap.width * 0.37f).toInt()
            val tempH = (dBitmap.height * 0.37f).toInt()

            deleteIcon = ImageView(context)
            deleteIcon!!.setImageResource(R.drawable.icon_y_delete)
            deleteIcon!!.setLayoutParams(LayoutParams(tempW, tempH, Gravity.RIGHT or Gravity.TOP))
        } catch (e: Exception) {
        }
        deleteIcon!!.setVisibility(VISIBLE)

        val tBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_y_text)
        try {
            val tempW = (tBitmap.width * 0.37f).toInt()
            val tempH = (tBitmap.height * 0.37f).toInt()

            sizeIcon = ImageView(context)
            sizeIcon!!.setImageResource(R.drawable.icon_y_text)
            sizeIcon!!.setLayoutParams(LayoutParams(tempW, tempH, Gravity.LEFT or Gravity.TOP))
        } catch (e: Exception) {
        }
        sizeIcon!!.setVisibility(VISIBLE)

        // Once the icons are measured, inset the text and highlight by half an icon so the icons sit on the border
        deleteIcon!!.getViewTreeObserver().addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            private var hasRun = false
            // Runs on the first layout: with a 44 pixel icon the text gets padding 32, 22, 32, 0
            // (an extra 10 pixels on each side) and the highlight gets 22, 22, 22, 0, leaving no
            // bottom inset.
            override fun onGlobalLayout() {
                if (!hasRun) {
                    outlineText!!.setPadding(
                        deleteIcon!!.height / 2 + 10,
                        deleteIcon!!.height / 2,
                        deleteIcon!!.height / 2 + 10,
                        0
                    )
                    highlight!!.setPadding(
                        (deleteIcon!!.height / 2),
                        (deleteIcon!!.height / 2),
                        deleteIcon!!.height / 2 ,
                        0
                    )
                    // The flag and the removal together keep this padding from being applied again
                    // on later layout passes.
                    hasRun = true
                    deleteIcon!!.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
            }
        })

        sizeIcon!!.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private var hasRun = false
            override fun onGlobalLayout() {
                // Sets the same padding from this icon's height; whichever listener runs last
                // wins, and the two agree while both icons are equally tall.
                if (!hasRun) {
                    outlineText!!.setPadding(
                        sizeIcon!!.height / 2 + 10,
                        sizeIcon!!.height / 2 ,
                        sizeIcon!!.height / 2 + 10,
                        0
                    )
                    highlight!!.setPadding(
                        sizeIcon!!.height / 2,
                        sizeIcon!!.height / 2,
                        sizeIcon!!.height / 2,
                        0
                    )
                    hasRun = true
                    sizeIcon!!.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
            }
        })

        // Children are drawn in the order they are added, so the icons sit on top of the
        // highlight, which sits on top of the text.
        this.addView(outlineText)
        this.addView(highlight)
        this.addView(deleteIcon)
        this.addView(sizeIcon)

        val textParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        this.setLayoutParams(textParams)

        // The view places itself in container, centered by textParams.
        container!!.addView(this)
        // Clipping is turned off so that anything drawn past this view's bounds or the container's
        // bounds is not cut off.
        container!!.setClipChildren(false)
        this.setClipChildren(false)
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden views keep their space and the text does not
     * shift when focus changes.
     */
    fun setFocus(focus: Boolean) {
        if (focus) {
            highlight!!.setVisibility(VISIBLE)
            deleteIcon!!.setVisibility(VISIBLE)
            sizeIcon!!.setVisibility(VISIBLE)
        } else {
            highlight!!.setVisibility(INVISIBLE)
            deleteIcon!!.setVisibility(INVISIBLE)
            sizeIcon!!.setVisibility(INVISIBLE)
        }
    }

    /**
     * Forwards the color only; strokeCNo is left unchanged.
     */
    fun setColorStroke(colorS: Int) {
        outlineText!!.setOutlineColor(colorS)
    }

    /**
     * Forwards the outline width straight to the OutlineText without checking its range.
     */
    fun setSizeStroke(sizeS: Float) {
        outlineText!!.setOutlineWidth(sizeS)
    }
}
