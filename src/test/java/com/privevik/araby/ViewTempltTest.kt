/*
 * Runs the folder screen ViewTemplt against the local server from TestSupport.startServer, which
 * serves the folder whose id is trend. Each test opens the activity with folderID, folderName and
 * withBack extras. ready then waits until the RecyclerView has an adapter and a laid-out size,
 * after which a row's photo can be tapped. withBack decides what a tap does: false offers edit or
 * download in a dialog, and true returns the picture as the activity result.
 */
package com.privevik.araby

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.privevik.araby.editphoto.ActivityEditor
import com.privevik.araby.editphoto.BitmapHelper
import com.privevik.araby.standin.StandInServer
import com.privevik.araby.templates.ViewTemplt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewTempltTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val trend = "72157710581474336"

    private fun open(id: String, back: Boolean = false): ViewTemplt {
        val i = Intent(app, ViewTemplt::class.java).putExtra("folderID", id).putExtra("folderName", "n").putExtra("withBack", back)
        return Robolectric.buildActivity(ViewTemplt::class.java, i).setup().get()
    }

    private fun ready(a: ViewTemplt) = TestSupport.laidOut(a.findViewById(R.id.recycler))

    private fun tap(rv: RecyclerView, pos: Int) =
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.photo_view).performClick()

    private fun url(s: com.sun.net.httpserver.HttpServer) = "http://127.0.0.1:" + s.address.port + "/"

    @Test
    fun listsPhotosetAndClosesOnErrors() {
        val server = TestSupport.startServer()
        val a = open(trend)
        val rv = ready(a)
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals(2, (rv.layoutManager as StaggeredGridLayoutManager).spanCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
        // Three ways to fail are tested: an unknown folder id, a base URL with a wrong path, and a
        // stopped server. Each must close its activity, giving three toasts in all, with app_ic_8
        // last.
        val fails = mutableListOf(open("1"))
        System.setProperty("flickr.url", url(server) + "x/")
        fails += open(trend)
        server.stop(0)
        System.setProperty("flickr.url", url(server))
        fails += open(trend)
        for (f in fails) TestSupport.idleUntil { f.isFinishing }
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.app_ic_8), TestSupport.toast())
    }

    @Test
    fun photoTapEditsOrDownloads() {
        val server = TestSupport.startServer()
        val link = url(server) + "flickr/$trend/trend_2.jpg"
        val a = open(trend)
        val rv = ready(a)
        tap(rv, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edit).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ActivityEditor::class.java.name, started.component!!.className)
        // Row 1 is trend_2.jpg. Editing it passes style 0, the photo URL as uri1 and an empty
        // uri2.
        assertEquals(0, started.getIntExtra("style", -1))
        assertEquals(link, started.getStringExtra("uri1"))
        assertEquals("", started.getStringExtra("uri2"))
        tap(rv, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.download).performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // A download from the same row enqueues one request for that URL.
        assertEquals(1, dm.requestCount)
        assertEquals(link, shadowOf(dm.getRequest(0)).uri.toString())
        server.stop(0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backTapReturnsStickerOrFails() {
        val server = TestSupport.startServer()
        val a = open(trend, true)
        val rv = ready(a)
        tap(rv, 0)
        TestSupport.idleUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val bmp = BitmapHelper.instance.bitmap!!
        // The picture comes back through BitmapHelper.instance at the served image's 200x150 size.
        assertEquals(200 to 150, bmp.width to bmp.height)
        server.stop(0)
        // A file holding the text x under flickr/9 yields a photo that cannot be decoded; tapping
        // it must show app_ic_9 and keep the screen open.
        java.io.File(tmp.newFolder("flickr", "9"), "bad.jpg").writeText("x")
        val bad = StandInServer.start(0, tmp.root)
        System.setProperty("flickr.url", url(bad))
        val b = open("9", true)
        tap(ready(b), 0)
        TestSupport.idleUntil { TestSupport.toast() == app.getString(R.string.app_ic_9) }
        assertTrue(!b.isFinishing)
        bad.stop(0)
    }
}
