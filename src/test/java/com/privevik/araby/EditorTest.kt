/*
 * Drives the photo editor activity under Robolectric with native graphics, so bitmaps hold real
 * pixels that the tests read back. Each test starts ActivityEditor through open, which passes a
 * style number and one or two image locations as extras. Styles 0 and 1 show one image: 0 is
 * fetched from the local test server and 1 is a local file. Styles 2 and 3 join two images. Dialog
 * steps go through dlg and v, which search the most recently shown dialog, so each click must
 * follow the opening of the dialog it targets.
 */
package com.privevik.araby

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.core.content.res.ResourcesCompat
import com.privevik.araby.editphoto.ActivityEditor
import com.privevik.araby.editphoto.ColorSlider
import com.privevik.araby.editphoto.TextLayout
import com.privevik.araby.home.Database
import com.xw.repo.BubbleSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.function.Supplier

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Returns a plain file path, not a URI; the join test passes these paths straight as uri1 and
     * uri2, while pic wraps one in a file URI string.
     */
    private fun png(w: Int, h: Int, c: Int) = File.createTempFile("img", ".png").apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path
    private fun pic(w: Int = 400, h: Int = 300) = Uri.fromFile(File(png(w, h, Color.BLUE))).toString()
    /**
     * setup runs create, start and resume; the extra idle then runs whatever the activity posted
     * to the main looper before the test looks at it.
     */
    private fun open(style: Int, a: String, b: String? = null): ActivityEditor = Robolectric.buildActivity(ActivityEditor::class.java,
        Intent(app, ActivityEditor::class.java).putExtra("style", style).putExtra("uri1", a).putExtra("uri2", b)).setup().get().also { TestSupport.idle() }
    private fun ActivityEditor.bmp() = (findViewById<ImageView>(R.id.image_view).drawable as? BitmapDrawable)?.bitmap
    private fun dlg() = ShadowDialog.getLatestDialog()
    private fun <T : View> v(id: Int): T = dlg().findViewById(id)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun opensOnTheBackgroundImage() {
        // The URL path repeats the stubs/data path decoded below, so the displayed size is checked
        // against the file the server is given.
        val url = "http://127.0.0.1:" + TestSupport.startServer().address.port + "/flickr/72157710581474336/"
        val f = BitmapFactory.decodeFile("stubs/data/flickr/72157710581474336/trend_3.png")
        var a = open(0, url + "trend_3.png")
        TestSupport.idleUntil { a.bmp() != null }
        assertEquals(f.width to f.height, a.bmp()!!.width to a.bmp()!!.height)
        a = open(0, url + "none.png")
        TestSupport.idleUntil { a.isFinishing }
        assertEquals(app.getString(R.string.app_ic_9), TestSupport.toast())
        a = open(1, pic())
        assertEquals(Color.BLUE, a.bmp()!!.getPixel(5, 5))
        assertFalse(dlg().isShowing)
    }

    /** The joins equalise heights or widths over a white fill. */
    @Test
    fun joinsTwoImages() {
        // The first image is transparent, so wherever it lands the white fill shows through, which
        // is what the check at (0, 0) reads.
        val x = png(400, 300, Color.TRANSPARENT)
        val y = png(200, 600, Color.RED)
        // Style 2 scales the 200x600 image to height 300, giving 100x300 to the right of the
        // 400x300 one: 400 + 100 = 500 wide, and x = 450 is red. Style 3 scales the 400x300 image
        // to width 200, giving 200x150 above the 200x600 one: 150 + 600 = 750 high, and y = 730 is
        // red.
        for ((style, w, h, px) in listOf(listOf(2, 500, 300, 450), listOf(3, 200, 750, 100))) {
            val b = open(style, x, y).bmp()!!
            assertEquals(w to h, b.width to b.height)
            assertEquals(Color.WHITE, b.getPixel(0, 0))
            assertEquals(Color.RED, b.getPixel(px, h - 20))
        }
    }

    @Test
    fun addsText() {
        val a = open(1, pic())
        val area = a.findViewById<ViewGroup>(R.id.text_editor)
        a.findViewById<View>(R.id.addtext).performClick()
        TestSupport.idle()
        // A function, not a value, because the block is looked up again after the first one is
        // removed; the text block is the first child of the group at index 1 of the area.
        fun tl() = (area.getChildAt(1) as ViewGroup).getChildAt(0) as TextLayout
        val tl = tl()
        v<EditText>(R.id.text_editor).setText("hi")
        v<BubbleSeekBar>(R.id.seekbar).progress = 30
        // One tap moves the stroke colour from index 0 to index 1 of Database.stroke_text_colors,
        // as the reopened dialog later shows.
        v<Button>(R.id.strColor).performClick()
        v<ColorSlider>(R.id.color_slider).setSelection(3)
        v<RadioGroup>(R.id.radio).run { check(getChildAt(5).id) }
        v<Button>(R.id.buttonsave).performClick()
        val tv = tl.textView!!
        assertEquals(" hi ", tv.text.toString())
        assertEquals(30 * app.resources.displayMetrics.scaledDensity, tv.textSize, 0.01f)
        assertEquals(Database.text_edit_colors[3], tv.currentTextColor)
        assertEquals(ResourcesCompat.getFont(a, R.font.f_6), tv.typeface)
        val x = tl.x
        val y = tl.y
        // Down at (10, 20), then move to (40, 80): the block must shift by the finger's travel,
        // (30, 60).
        for ((act, p) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f))
            tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, p, p * 2, 0))
        assertEquals(x + 30 to y + 60, tl.x to tl.y)
        tl.sizeIcon!!.performClick()
        TestSupport.idle()
        assertEquals(" hi ", v<EditText>(R.id.text_editor).text.toString())
        val sc = v<Button>(R.id.strColor)
        assertEquals(Database.stroke_text_colors[1], (sc.background as ColorDrawable).color)
        // Starting at index 1 of n colours, n − 1 more taps reach index n, which wraps to 0.
        repeat(Database.stroke_text_colors.size - 1) { sc.performClick() }
        assertEquals(Database.stroke_text_colors[0], (sc.background as ColorDrawable).color)
        // Saving blank text removes the text block, leaving only the area's first child.
        v<EditText>(R.id.text_editor).setText(" ")
        v<Button>(R.id.buttonsave).performClick()
        TestSupport.idle()
        assertEquals(1, area.childCount)
        a.findViewById<View>(R.id.addtext).performClick()
        TestSupport.idle()
        v<EditText>(R.id.text_editor).setText("x")
        v<Button>(R.id.buttonsave).performClick()
        tl().deleteIcon!!.performClick()
        assertEquals(1, area.childCount)
    }

    @Test
    fun setsHeightAndSpace() {
        val a = open(1, pic())
        val iv = a.findViewById<ImageView>(R.id.image_view)
        val base = iv.height
        assertTrue(base > 0)
        val space = a.findViewById<View>(R.id.space)
        // The value replaces the previous one rather than adding to it, as base + 40 after base +
        // 100 shows.
        fun set(id: Int, p: Int) {
            a.findViewById<View>(id).performClick()
            v<BubbleSeekBar>(R.id.seekbar).progress = p
            v<Button>(R.id.buttonsave).performClick()
            TestSupport.idle()
        }
        set(R.id.height, 100)
        assertEquals(base + 100, iv.height)
        set(R.id.height, 40)
        assertEquals(base + 40, iv.height)
        set(R.id.addbar, 50)
        assertEquals(View.VISIBLE to 50, space.visibility to space.height)
        // The bar sits above the image: the space starts at top 0, the image is pushed down by 50,
        // and the edit area grows to base + 40 + 50.
        assertEquals(listOf(0, 50, base + 40 + 50), listOf(space.top, iv.top, a.findViewById<View>(R.id.text_editor).height))
        set(R.id.addbar, 0)
        // A zero-height bar is hidden, and the image moves back to the top.
        assertEquals(View.GONE to 0, space.visibility to iv.top)
    }

    /** A picture taller than the screen fits the edit area, which is saved whole. */
    @Test
    fun savesTheEditArea() {
        val a = open(1, pic(200, 600))
        val cr = shadowOf(a.contentResolver)
        // The shadow resolver is expected to number inserts in order, so the first save writes to
        // id 1 and the second to id 2.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        val out = ByteArrayOutputStream()
        cr.registerOutputStream(uri, out)
        a.findViewById<View>(R.id.save).performClick()
        idle(100)
        TestSupport.idle()
        val b = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        val area = a.findViewById<View>(R.id.text_editor)
        assertEquals(area.width to area.height, b.width to b.height)
        // Blue near both the top and bottom rows means the picture covers the area's full height.
        for (y in listOf(5, b.height - 5)) {
            val p = b.getPixel(b.width / 2, y)
            assertTrue(Color.blue(p) > 200 && Color.red(p) < 50)
        }
        assertEquals(Environment.DIRECTORY_PICTURES, cr.insertStatements[0].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val d = dlg()
        assertTrue(d.isShowing)
        idle(1000)
        assertFalse(d.isShowing)
        // The second save gets an output stream that throws, which must surface as the app_ic_8
        // message.
        cr.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), Supplier { throw IOException() })
        a.findViewById<View>(R.id.save).performClick()
        idle(100)
        TestSupport.idle()
        assertEquals(app.getString(R.string.app_ic_8), TestSupport.toast())
    }

    @Test
    fun asksBeforeLeaving() {
        val a = open(1, pic())
        // Back opens a confirm dialog; butno dismisses it and keeps the editor, while butyes
        // finishes it.
        a.onBackPressed()
        v<Button>(R.id.butno).performClick()
        assertFalse(a.isFinishing || dlg().isShowing)
        a.onBackPressed()
        v<Button>(R.id.butyes).performClick()
        assertTrue(a.isFinishing)
    }
}
