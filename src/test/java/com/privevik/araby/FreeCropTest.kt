/*
 * Exercises the free-crop screen, which takes its input from the shared
 * BitmapHelper.instance.bitmap and writes its result back there on save. Because of this, start
 * must fill that field before the activity is built. Touches are hand-built multi-pointer events,
 * and the checks read the alpha of the bitmap that the TouchView displays.
 */
package com.privevik.araby

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.widget.SeekBar
import com.privevik.araby.editphoto.BitmapHelper
import com.privevik.araby.editphoto.freecrop.MainCropFree
import com.privevik.araby.editphoto.freecrop.TouchView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FreeCropTest {

    private fun start(): MainCropFree {
        BitmapHelper.instance.bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        return Robolectric.buildActivity(MainCropFree::class.java).setup().get()
    }

    /**
     * Takes x, y pairs, one per pointer, with pointer ids 0, 1 and so on. Actions are raw platform
     * codes: 0 down, 1 up, 2 move, and 261 and 262 are pointer down and pointer up for the pointer
     * at index 1.
     */
    private fun ev(action: Int, vararg p: Float): MotionEvent {
        val n = p.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1] } }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    private fun stroke(v: TouchView, y: Float, vararg xs: Float) {
        v.dispatchTouchEvent(ev(0, xs[0], y))
        for (x in xs) v.dispatchTouchEvent(ev(2, x, y))
        v.dispatchTouchEvent(ev(1, xs.last(), y))
    }

    private fun alpha(v: TouchView, x: Int, y: Int) = Color.alpha((v.drawable as BitmapDrawable).bitmap.getPixel(x, y))

    /** Brush erase, brush size, undo, save. */
    @Test
    fun eraseUndoSave() {
        val a = start()
        val v = a.findViewById<TouchView>(R.id.drawingImageView)
        a.findViewById<SeekBar>(R.id.strSize).progress = 45
        stroke(v, 35f, 40f, 80f, 120f)
        stroke(v, 125f, 200f, 240f, 280f)
        // The displayed bitmap is larger than the 200x100 source: the saved checks below map its
        // points by a factor of 1.6, for example (80, 58) to (50, 36) and (240, 125) to (150, 78).
        assertEquals(listOf(0, 0), listOf(alpha(v, 80, 58), alpha(v, 240, 125)))
        shadowOf(a).clickMenuItem(R.id.undo)
        // Undo removes only the last stroke.
        assertEquals(listOf(0, 255), listOf(alpha(v, 80, 58), alpha(v, 240, 125)))
        shadowOf(a).clickMenuItem(R.id.save)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val out = BitmapHelper.instance.bitmap!!
        assertEquals(listOf(200, 100), listOf(out.width, out.height))
        val px = listOf(50 to 22, 50 to 36, 150 to 78, 10 to 90).map { Color.alpha(out.getPixel(it.first, it.second)) }
        assertEquals(listOf(0, 0, 255, 255), px)
    }

    /** Two fingers zoom and pan; a later stroke erases under the zoomed view. */
    @Test
    fun twoFingerZoomPan() {
        val a = start()
        val v = a.findViewById<TouchView>(R.id.drawingImageView)
        v.dispatchTouchEvent(ev(0, 100f, 80f))
        v.dispatchTouchEvent(ev(261, 100f, 80f, 200f, 80f))
        v.dispatchTouchEvent(ev(2, 100f, 80f, 200f, 80f))
        v.dispatchTouchEvent(ev(2, 50f, 100f, 250f, 100f))
        v.dispatchTouchEvent(ev(262, 50f, 100f, 250f, 100f))
        v.dispatchTouchEvent(ev(1, 50f, 100f))
        assertEquals(2f, v.getCurrentZoom())
        // Matches scaling by 2 about the starting midpoint (150, 80), which gives (−150, −80),
        // followed by a pan of the midpoint's move, (0, 20).
        assertEquals(PointF(-150f, -60f), v.getTransForm())
        assertEquals(255, alpha(v, 100, 80))
        stroke(v, 100f, 50f, 90f, 130f)
        // Screen points map back through (p − translation) / zoom: y 100 becomes (100 + 60) / 2 =
        // 80 and x 50..130 becomes 100..140, so (120, 80) is erased and (120, 100) is not.
        assertEquals(listOf(0, 255), listOf(alpha(v, 120, 80), alpha(v, 120, 100)))
    }
}
