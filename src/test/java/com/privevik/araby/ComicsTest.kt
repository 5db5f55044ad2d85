package com.privevik.araby

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.privevik.araby.comics.ItemFbPost
import com.privevik.araby.comics.MainComics
import com.privevik.araby.comics.PlayVideo
import com.privevik.araby.standin.StandInServer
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
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ComicsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): MainComics = Robolectric.buildActivity(MainComics::class.java).setup().get()

    private fun loaded(a: MainComics) = TestSupport.laidOut(a.findViewById(R.id.recycler))

    private fun tap(rv: RecyclerView, pos: Int): android.app.Dialog {
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.photo_view).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun listsShuffledPostsWithAdsOrCloses() {
        val server = TestSupport.startServer()
        val a = open()
        assertTrue(a.findViewById<TextView>(R.id.textView).text.matches(Regex("Loading.. Please wait\n\\(\\d\\) Posts")))
        loaded(a)
        val u = "http://127.0.0.1:" + server.address.port + "/facebook/"
        val posts = listOf("263629920398785", "125831105485437").flatMap { p -> (1..2).map { "$u$p/comic_$it.jpg" } }
        assertEquals(listOf(1, 2, 1, 1, 2, 1), a.mPostsList.map { it.typeView })
        assertEquals(posts.toSet(), a.mPostsList.filter { it.typeView == 1 }.map { it.link }.toSet())
        assertEquals(View.GONE, a.progress.visibility)
        server.stop(0)
        tmp.newFolder("facebook", "263629920398785").resolve("a.jpg").writeText("x")
        val one = StandInServer.start(0, tmp.root)
        System.setProperty("facebook.url", "http://127.0.0.1:" + one.address.port + "/")
        val b = open()
        TestSupport.idleUntil { b.isFinishing }
        assertEquals(app.getString(R.string.app_ic_8), TestSupport.toast())
        one.stop(0)
        // The post count stops refreshing once the screen closes, by its error path or by back
        // while the pages are still loading.
        val silent = ServerSocket(0)
        System.setProperty("facebook.url", "http://127.0.0.1:" + silent.localPort + "/")
        val c = open().apply { onBackPressed() }
        for (gone in listOf(b, c)) {
            gone.findViewById<TextView>(R.id.textView).text = "closed"
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            assertEquals("closed", gone.findViewById<TextView>(R.id.textView).text.toString())
        }
        silent.close()
    }

    @Test
    fun postTapOffersDownloadAndVideoPlay() {
        val server = TestSupport.startServer()
        val a = open()
        val rv = loaded(a)
        val photo = a.mPostsList[0].link
        var d = tap(rv, 0)
        assertEquals(View.GONE, d.findViewById<View>(R.id.play).visibility)
        d.findViewById<View>(R.id.download).performClick()
        val video = "https://scontent.x/v.mp4"
        a.mPostsList[2] = ItemFbPost(video, 2, 1)
        rv.adapter!!.notifyItemChanged(2)
        d = tap(rv, 2)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.play).visibility)
        d.findViewById<View>(R.id.play).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayVideo::class.java.name, started.component!!.className)
        assertEquals(video, started.getStringExtra("video_link"))
        tap(rv, 2).findViewById<View>(R.id.download).performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(listOf(photo to Environment.DIRECTORY_PICTURES, video to Environment.DIRECTORY_MOVIES),
            (0L..1L).map { shadowOf(dm.getRequest(it)).let { r -> r.uri.toString() to r.destination.pathSegments.let { s -> s[s.size - 2] } } })
        server.stop(0)
    }

    @Test
    fun playVideoPlaysLinkOrCloses() {
        val link = "https://scontent.x/v.mp4"
        val i = Intent(app, PlayVideo::class.java).putExtra("video_link", link)
        val a = Robolectric.buildActivity(PlayVideo::class.java, i).setup().get()
        val v = a.findViewById<JzvdStd>(R.id.jz_video)
        assertEquals(link to Jzvd.STATE_PREPARING, v.jzDataSource.currentUrl to v.state)
        assertTrue(Robolectric.buildActivity(PlayVideo::class.java).setup().get().isFinishing)
    }
}
