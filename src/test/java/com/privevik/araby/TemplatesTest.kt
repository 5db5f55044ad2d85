/*
 * Covers the template folder list MainTemplt and the folder screen ViewTemplt that it opens. Rows
 * exist only once the RecyclerView has been laid out, so row forces a measure and layout before
 * fetching a view holder. Folder taps are checked through the next started intent and its
 * folderID, folderName and withBack extras. The local-image card is checked through a shape dialog
 * whose choice decides the editor style.
 */
package com.privevik.araby

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privevik.araby.editphoto.ActivityEditor
import com.privevik.araby.home.Database
import com.privevik.araby.templates.DataAdpter
import com.privevik.araby.templates.MainTemplt
import com.privevik.araby.templates.ViewTemplt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TemplatesTest {

    private val list = Robolectric.buildActivity(MainTemplt::class.java).setup().get()
    private val recycler = list.findViewById<RecyclerView>(R.id.recycler)
    private val adapter = recycler.adapter as DataAdpter

    private fun row(position: Int): View {
        TestSupport.idle()
        // measure(0, 0) passes UNSPECIFIED specs. The 1000x4000 layout must give the requested
        // position a view holder, or the !! fails.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 4000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Waits for the item count to change, so a query that leaves the count the same times out
     * after idleUntil's 15 seconds.
     */
    private fun search(text: String) {
        val count = adapter.itemCount
        list.supportActionBar!!.customView.findViewById<AutoCompleteTextView>(R.id.searchView).setText(text)
        TestSupport.idleUntil { adapter.itemCount != count }
    }

    private fun assertOpens(id: String, name: String) {
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ViewTemplt::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getStringExtra("folderID"))
        assertEquals(name, intent.getStringExtra("folderName"))
        // Defaulting to true makes a missing withBack extra fail as well as a true one.
        assertFalse(intent.getBooleanExtra("withBack", true))
    }

    private fun editor(): Intent = shadowOf(list).nextStartedActivity.also {
        assertEquals(ActivityEditor::class.java.name, it.component!!.className)
    }

    private fun pick(shape: Int) {
        list.findViewById<View>(R.id.local).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(shape).performClick()
        TestSupport.idle()
    }

    /**
     * Flattens in pre-order: the view first, then each child's subtree in turn.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    @Test
    fun listsEveryFolderInTwoColumns() {
        assertEquals(Database.temp_folders_id.size, adapter.itemCount)
        assertEquals(2, (recycler.layoutManager as GridLayoutManager).spanCount)
        // Each entry of temp_folders_id holds the folder name at index 0 and its id at index 1, as
        // the tap test also shows.
        assertEquals(Database.temp_folders_id[1][0], row(1).findViewById<TextView>(R.id.name).text)
    }

    @Test
    fun searchFiltersNormalisedAndBackClears() {
        search("يوسف الشريف")
        val names = (0 until adapter.itemCount).map { adapter.dataList[it].name }
        // The result must hold both names, so matching is not limited to folders named exactly
        // like the query.
        assertTrue(names.containsAll(listOf("يوسف الشريف", "كفر دلهاب")))
        search("الرجل الابيض")
        assertEquals(1, adapter.itemCount)
        row(0).performClick()
        // The query uses a plain alef where the folder name has a hamza alef, and it omits the
        // name's last word, yet it still finds that folder.
        assertOpens("72157719560280891", "الرجل الأبيض المتوسط")
        // The first back press restores the full list instead of leaving; only the second one
        // finishes.
        list.onBackPressed()
        TestSupport.idleUntil { adapter.itemCount == Database.temp_folders_id.size }
        assertFalse(list.isFinishing)
        list.onBackPressed()
        assertTrue(list.isFinishing)
    }

    @Test
    fun tapOpensFolderOnlineOnly() {
        row(1).performClick()
        assertOpens(Database.temp_folders_id[1][1], Database.temp_folders_id[1][0])
        list.findViewById<View>(R.id.trend).performClick()
        assertOpens(Database.temp_folder_trend, "الترند")
        TestSupport.setOffline()
        row(1).performClick()
        list.findViewById<View>(R.id.trend).performClick()
        // Offline, neither the row tap nor the trend card starts anything.
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun shareItemSharesApp() {
        // ViewTemplt requests its folder from the server when it is created, so the server runs
        // until the chooser has been captured.
        val server = TestSupport.startServer()
        val intent = Intent().putExtra("folderID", "1").putExtra("folderName", "x")
        val view = Robolectric.buildActivity(ViewTemplt::class.java, intent).setup().get()
        shadowOf(view).clickMenuItem(R.id.share)
        val chooser = shadowOf(view).nextStartedActivity
        server.stop(0)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(list.packageName))
    }

    @Test
    fun localCardOpensEditorOnPickedImages() {
        pick(R.id.shape_1)
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        editor().let {
            assertEquals(1, it.getIntExtra("style", 0))
            assertEquals(uri.toString(), it.getStringExtra("uri1"))
        }
        // Two files in the public Pictures folder give the image grid something to list; the
        // editor receives their absolute paths in the order a, b.
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val files = listOf("a.png", "b.png").map { name ->
            File(dir, name).apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        // Style 0 is not an editor style here. It marks the case where only one image is checked,
        // which must raise the app_ic_31 message instead of opening the editor.
        for ((shape, style) in listOf(R.id.shape_2 to 2, R.id.shape_3 to 3, R.id.shape_2 to 0)) {
            pick(shape)
            val all = views(ShadowDialog.getLatestDialog().window!!.decorView)
            val grid = all.filterIsInstance<GridView>().single()
            for (i in 0 until if (style == 0) 1 else 2)
                views(grid.adapter.getView(i, null, grid)).filterIsInstance<CheckBox>().single().isChecked = true
            // CheckBox is a Button subclass, so the confirm button is the first Button that is not
            // a CheckBox.
            all.first { it is Button && it !is CheckBox }.performClick()
            if (style == 0) assertEquals(list.getString(R.string.app_ic_31), TestSupport.toast())
            else editor().let {
                assertEquals(style, it.getIntExtra("style", 0))
                assertEquals(files.map { f -> f.absolutePath }, listOf(it.getStringExtra("uri1"), it.getStringExtra("uri2")))
            }
        }
    }
}
