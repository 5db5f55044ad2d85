/*
 * Plays the video whose address arrives in the "video_link" extra in a JzvdStd player, with its
 * battery, back, fullscreen and retry controls hidden. It then loads a banner ad below the player.
 * The action bar's up arrow goes through onBackPressed, so the player's back handling runs.
 * onPause releases every player, and the share menu item hands off to Utility.shareApp.
 */
package com.privevik.araby.comics

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.privevik.araby.R
import com.privevik.araby.home.Utility
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class PlayVideo : AppCompatActivity() {

    private lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces a left-to-right layout for the whole window whatever the device locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.play_video)
        // Kept for the share action in onOptionsItemSelected.
        context = this

        val actionBar = supportActionBar!!
        actionBar.title = getString(R.string.app_ic_2)
        actionBar.setDisplayHomeAsUpEnabled(true)


        val videoLink = intent.getStringExtra("video_link")
        if (videoLink.isNullOrEmpty()) {
            finish()
        }
        val videoStd = findViewById<JzvdStd>(R.id.jz_video)
        videoStd.batteryLevel.visibility = View.INVISIBLE
        videoStd.backButton.visibility = View.INVISIBLE
        videoStd.fullscreenButton.visibility = View.INVISIBLE
        videoStd.batteryTimeLayout.visibility = View.INVISIBLE
        videoStd.mRetryLayout.visibility = View.INVISIBLE
        // Keeps the screen awake while this player is on screen.
        videoStd.keepScreenOn = true
        videoStd.videoRotation = 90
        videoStd.setUp(videoLink, "")
        videoStd.startVideo()

        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Jzvd is told of the back press after the activity's own back handling.
        Jzvd.backPress()
    }

    override fun onPause() {
        super.onPause()
        // Stops and releases all players whenever the activity leaves the foreground, so playback
        // does not continue behind other screens.
        Jzvd.releaseAllVideos()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                Utility.shareApp(context)
                return true
            }
        }
        // Items other than share fall back to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
