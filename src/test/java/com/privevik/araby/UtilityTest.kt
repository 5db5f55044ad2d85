/*
 * Calls Utility.downloadPhoto and downloadVideo once each and checks the two DownloadManager
 * requests, which the shadow numbers 0 and 1 in enqueue order. Each request must target its source
 * URL. Its destination must end in the Pictures or Movies folder plus the URL's last path segment,
 * such as /Pictures/photo.jpg.
 */
package com.privevik.araby

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.privevik.araby.home.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilityTest {

    @Test
    fun downloadsGoToPicturesAndMovies() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        Utility.downloadPhoto("http://example.com/p/photo.jpg", app)
        Utility.downloadVideo("http://example.com/v/clip.mp4", app)
        assertEquals(2, manager.requestCount)
        // The pair's index doubles as the request id.
        for ((id, pair) in listOf(Environment.DIRECTORY_PICTURES to "http://example.com/p/photo.jpg",
                Environment.DIRECTORY_MOVIES to "http://example.com/v/clip.mp4").withIndex()) {
            val request = shadowOf(manager.getRequest(id.toLong()))
            assertEquals(Uri.parse(pair.second), request.uri)
            assertTrue(request.destination.path!!.endsWith("/" + pair.first + "/" + Uri.parse(pair.second).lastPathSegment))
        }
    }
}
