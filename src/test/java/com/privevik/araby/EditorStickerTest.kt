package com.privevik.araby

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import com.privevik.araby.editphoto.ActivityEditor
import com.privevik.araby.editphoto.BitmapHelper
import com.privevik.araby.editphoto.StickerView
import com.privevik.araby.editphoto.freecrop.MainCropFree
import com.privevik.araby.templates.ViewTemplt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorStickerTest {

    @get:Rule val tmp = TemporaryFolder()

    private fun bmp(w: Int, c: Int) = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

    private fun png(w: Int, c: Int): Uri {
        val f = tmp.newFile()
        f.outputStream().use { bmp(w, c).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    private fun editor(): ActivityEditor {
        val i = Intent(RuntimeEnvironment.getApplication(), ActivityEditor::class.java)
            .putExtra("style", 1).putExtra("uri1", png(300, Color.WHITE).toString())
        return Robolectric.buildActivity(ActivityEditor::class.java, i).setup().get()
    }

    private fun stickers(a: Activity) = a.findViewById<ViewGroup>(R.id.text_editor)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.filterIsInstance<StickerView>()

    private fun result(a: Activity, data: Intent = Intent()): Intent {
        val started = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data)
        TestSupport.idle()
        return started
    }

    private fun logo(a: Activity, row: Int) {
        a.findViewById<View>(R.id.logos).performClick()
        ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.dataList).performItemClick(null, row, 0)
    }

    private fun addLogo(a: Activity, b: Bitmap?): Intent {
        logo(a, 1)
        BitmapHelper.instance.bitmap = b
        return result(a)
    }

    private fun px(v: View, x: Float, y: Float): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(x.toInt(), y.toInt())
    }

    private fun touch(v: View, vararg p: Float) {
        for (i in p.indices step 2) {
            val action = if (i == 0) 0 else if (i == p.size - 2) 1 else 2
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[i], p[i + 1], 0))
        }
    }

    @Test
    fun addImageFullAndCrop() {
        val a = editor()
        a.findViewById<View>(R.id.addimage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.full).performClick()
        val pick = result(a, Intent().setData(png(50, Color.BLUE)))
        assertEquals(Intent.ACTION_PICK to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.action to pick.data)
        assertEquals(1, stickers(a).size)

        a.findViewById<View>(R.id.addimage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.crop).performClick()
        val picked = png(80, Color.GREEN)
        assertEquals(Intent.ACTION_PICK, result(a, Intent().setData(picked)).action)
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        assertEquals(picked, crop.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!.getParcelable<Uri>(CropImage.CROP_IMAGE_EXTRA_SOURCE))
        val cropped = CropImage.ActivityResult(picked, png(30, Color.RED), null, floatArrayOf(), null, 0, null, 1)
        BitmapHelper.instance.bitmap = null
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped))
        assertNotNull(BitmapHelper.instance.bitmap)
        BitmapHelper.instance.bitmap = bmp(80, Color.RED)
        assertEquals(MainCropFree::class.java.name, result(a).component!!.className)
        val s = stickers(a)[1]
        assertEquals(Color.RED, px(s, s.width / 2f, s.height / 2f))
    }

    @Test
    fun addLogoFromFolderList() {
        val a = editor()
        a.findViewById<View>(R.id.logos).performClick()
        val grid = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.dataList)
        assertEquals(5, grid.adapter.count)
        assertEquals("متعلقات", grid.adapter.getItem(1))
        val b = bmp(40, Color.BLUE)
        val started = addLogo(a, b)
        assertEquals(ViewTemplt::class.java.name, started.component!!.className)
        assertEquals("72157710581607656", started.getStringExtra("folderID"))
        assertEquals("متعلقات", started.getStringExtra("folderName"))
        assertEquals(true, started.getBooleanExtra("withBack", false))
        val s = stickers(a).single()
        assertEquals(Color.BLUE, px(s, s.width / 2f, s.height / 2f))

        addLogo(a, null)
        assertEquals(a.getString(R.string.app_ic_9), TestSupport.toast())
        TestSupport.setOffline()
        logo(a, 0)
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun stickersEditDeleteOpacityDrag() {
        val a = editor()
        addLogo(a, bmp(60, Color.BLUE))
        addLogo(a, bmp(60, Color.GREEN))
        val (s1, s2) = stickers(a)
        val cx = s1.width / 2f
        val cy = s1.height / 2f
        assertEquals(0, px(s1, cx - 40, cy - 40))
        assertNotEquals(0, px(s2, cx - 40, cy - 40))

        touch(s1, cx, cy, cx - 50, cy, cx - 100, cy, cx - 100, cy)
        assertEquals(0, px(s1, cx + 20, cy))
        assertEquals(Color.BLUE, px(s1, cx - 100, cy))
        assertNotEquals(0, px(s1, cx - 140, cy - 40))
        assertEquals(0, px(s2, cx - 40, cy - 40))

        val alphas = (1..5).map { touch(s1, cx - 70, cy - 30, cx - 70, cy - 30); s1.alpha }
        assertEquals(listOf(0.8f, 0.6f, 0.4f, 0.2f, 1f), alphas)
        touch(s1, cx - 130, cy - 30, cx - 130, cy - 30)
        assertEquals(listOf(s2), stickers(a))
    }
}
