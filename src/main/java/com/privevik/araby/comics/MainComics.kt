/*
 * Scrapes video and photo links from the posts pages listed in Database.comic_pages_id and shows
 * them in a tappable list. onCreate starts createPostsList, which fetches every page in parallel
 * through getPagePosts, and each call appends its matches to the shared mPostsList. Meanwhile a
 * main-thread loop shows the growing count until loading turns false. When all pages are done, the
 * list is shuffled, given extra empty-link entries and handed to AdapterComics by
 * buildRecyclerView. If fewer than two posts were found, the activity closes instead. Tapping an
 * item opens showDialog, which offers playback for videos and downloading for both kinds.
 */
package com.privevik.araby.comics

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privevik.araby.R
import com.privevik.araby.home.Database
import com.privevik.araby.home.Utility
import com.permissionx.guolindev.PermissionX

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

class MainComics : AppCompatActivity() {
    /**
     * Set to false on the main thread when scraping ends or the user backs out; this ends the
     * count loop started in onCreate.
     */
    var loading = true
    var job: Job? = null
    lateinit var context: Context
    lateinit var progress: LinearLayout
    /**
     * The parallel getPagePosts calls fill this list, and they synchronize on it before each add.
     */
    lateinit var mPostsList: ArrayList<ItemFbPost>
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var mAdapter: AdapterComics
    private lateinit var loadText: TextView
    private lateinit var mRecyclerView: RecyclerView

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.main_comics)
        context = this
        supportActionBar!!.apply {
            title = getString(R.string.app_ic_1)
            setDisplayHomeAsUpEnabled(true)
        }
        mRecyclerView = findViewById(R.id.recycler)
        progress = findViewById(R.id.progressBar)
        loadText = findViewById(R.id.textView)

        mPostsList = ArrayList()
        // The list is filled in the background while the loop below keeps redrawing its size.
        createPostsList()
        // show the number of collected posts until loading finishes
        GlobalScope.launch(Dispatchers.Main) {
            while (loading) {
                loadText.text = "Loading.. Please wait\n(" + mPostsList.size + ") Posts"
                delay(200)
            }
        }
    }

    fun buildRecyclerView() {
        mLayoutManager = LinearLayoutManager(this)
        mAdapter = AdapterComics(mPostsList)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener(object : AdapterComics.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Without a network the tap does nothing. A typeMedia of 1 opens the dialog
                // without the play button, 2 opens it with the button, and any other value is
                // ignored.
                if (Utility.isNetworkAvailable(context)) {
                    val type = mAdapter.getItem(position).typeMedia
                    val url = mAdapter.getItem(position).link
                    when (type) {
                        1 -> showDialog(url, false)
                        2 -> showDialog(url, true)
                    }
                }
            }
        })
    }

    private fun showDialog(url: String, video: Boolean) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_comics)
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val play = dialog.findViewById<LinearLayout>(R.id.play)
        val download = dialog.findViewById<LinearLayout>(R.id.download)
        if (!video) {
            play.visibility = View.GONE
        }
        dialog.show()
        // The listeners are attached after show(); a dialog cannot be clicked before this method
        // returns, so no tap is missed.
        play.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(context, PlayVideo::class.java)
            intent.putExtra("video_link", url)
            startActivity(intent)
        }
        download.setOnClickListener {
            dialog.dismiss()
            // On API 30 and above the download starts directly; below that, read and write storage
            // permissions are requested first, and the download runs only if both are granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (video) Utility.downloadVideo(url, context) else Utility.downloadPhoto(url, context)
            } else {
                PermissionX.init(this)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request { allGranted: Boolean, _: List<String?>, _: List<String?> ->
                        if (allGranted) {
                            if (video) {
                                Utility.downloadVideo(url, context)
                            } else {
                                Utility.downloadPhoto(url, context)
                            }
                        } else {
                            Utility.showError(context, context.getString(R.string.app_ic_6))
                        }
                    }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Stops the scraping job and the count refresh if the user leaves before loading finishes.
        job?.cancel()
        loading = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.share) {
            Utility.shareApp(context)
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun createPostsList() {
        // Each page id gets its own async task on the IO dispatcher, and awaitAll waits for every
        // page before the list is used.
        val pagesIDs = Database.comic_pages_id
        job = GlobalScope.launch {
            (pagesIDs.indices).map { i ->
                async(Dispatchers.IO) { getPagePosts(pagesIDs[i]) }
            }.awaitAll()
            // Zero or one post counts as failure: the user sees an error and the activity
            // finishes.
            if (mPostsList.size < 2) {
                withContext(Dispatchers.Main) {
                    loading = false
                    Utility.showError(context, context.getString(R.string.app_ic_8))
                    finish()
                }
            } else {
                mPostsList.shuffle()
                // The range is fixed at the pre-insert size while the list grows. For six posts
                // [a,b,c,d,e,f], i=0 inserts at 1, giving [a,X,b,...]; i=3 then finds c and
                // inserts at 4, so the six posts end up with two empty-link entries.
                for (i in 0 until mPostsList.size) {
                    if (i % 3 == 0) {
                        mPostsList.add(i + 1, ItemFbPost("", 0, 2))
                    }
                }
                // UI changes run on Main; clearing loading here also stops the count refresh.
                withContext(Dispatchers.Main) {
                    loading = false
                    progress.visibility = View.GONE
                    buildRecyclerView()
                }
            }
        }
    }

    fun getPagePosts(pageID: String) {
        try {
            // The base comes from the "facebook.url" system property, or the built-in default when
            // it is unset, and the page id plus "/posts/" is appended.
            val url = System.getProperty("facebook.url", "https://www.facebook.com/") + "$pageID/posts/"
            val html = Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.87 Safari/537.36")
                .get()
                .toString()
            val videoPattern = Pattern.compile("hd_src\":\"(http([^\\s\"]+)?\\.mp4([^\\s\"]+)?)\"")
            val videoMatcher = videoPattern.matcher(html)
            while (videoMatcher.find()) {
                var videoMatch = videoMatcher.group()
                // This drops the 9-character hd_src":" prefix and the closing quote; the next line
                // unescapes JSON slashes and HTML ampersands.
                videoMatch = videoMatch.substring(9, videoMatch.length - 1)
                val video = videoMatch.replace("\\/", "/").replace("&amp;", "&")
                // Only links with this host prefix are kept; other matches are dropped.
                if (video.startsWith("https://scontent")) {
                    // pages are fetched in parallel
                    synchronized(mPostsList) {
                        mPostsList.add(ItemFbPost(video, 2, 1))
                    }
                }
            }
            val photoPattern = Pattern.compile("img class=\"scaledImageFitWidth img\" src=\"(http([^\\s\"]+)?\\.jpg([^\\s\"]+)?)\"")
            val photoMatcher = photoPattern.matcher(html)
            while (photoMatcher.find()) {
                var photoMatch = photoMatcher.group()
                // This keeps the text after src= and strips its surrounding quotes.
                photoMatch = photoMatch.split("src=").toTypedArray()[1]
                photoMatch = photoMatch.substring(1, photoMatch.length - 1)
                val pic = photoMatch.replace("&amp;", "&")
                synchronized(mPostsList) {
                    mPostsList.add(ItemFbPost(pic, 1, 1))
                }
            }
        } catch (e: Exception) {
            // Any failure is only logged, so that page adds nothing and the other pages go on.
            Log.d("error:", "" + e)
        }
    }
}
