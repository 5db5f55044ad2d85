/*
 * Shows the photos of one Flickr photoset in a two-column staggered grid and lets the user pick
 * one. onCreate reads the set id, name and withBack flag from the launching intent.
 * getFlickrPhotos then fills photosList from each photo's url_o field, and only after that is
 * buildRecyclerView called, so the adapter never sees a half-built list. A tap either loads the
 * image into BitmapHelper and returns RESULT_OK (withBack true) or opens a dialog to edit or save
 * it. Any request or parse failure shows an error and closes the screen.
 */
package com.privevik.araby.templates

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.privevik.araby.R
import com.privevik.araby.editphoto.ActivityEditor
import com.privevik.araby.editphoto.BitmapHelper
import com.privevik.araby.home.Utility
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.permissionx.guolindev.PermissionX
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.HashMap
import java.util.concurrent.TimeUnit

class ViewTemplt : AppCompatActivity() {
    private var folderID = ""
    private var folderName = ""
    lateinit var context: Context

    private lateinit var progress: LinearLayout
    private lateinit var photosList: ArrayList<ItemPhoto>
    private lateinit var mAdapter: AdapterTemplts
    private lateinit var mRecyclerView: RecyclerView
    var job: Job? = null
    /**
     * When true the screen acts as a picker that hands the chosen bitmap back to its caller
     * instead of offering edit and download; it is false when the extra is absent.
     */
    private var withBack = false
    /**
     * Created once in onCreate and shown only while a picked image loads in picker mode; being
     * non-cancelable, it blocks further taps until Glide succeeds or fails.
     */
    lateinit var waitDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces a left-to-right layout whatever the device locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.view_templt)
        context = this
        // Both extras are required: the !! throws at launch if the caller omits either one.
        folderID = intent.getStringExtra("folderID")!!
        folderName = intent.getStringExtra("folderName")!!
        withBack = intent.getBooleanExtra("withBack", false)

        // Assumes the theme supplies an action bar; without one this throws.
        supportActionBar!!.title = folderName
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mRecyclerView = findViewById(R.id.recycler)
        progress = findViewById(R.id.progressBar)
        // Starts empty and is only appended to by the network callback; the adapter later wraps
        // this same list object.
        photosList = ArrayList()

        waitDialog = Dialog(context)
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        waitDialog.setCancelable(false)
        waitDialog.setContentView(R.layout.dialog_wait)
        waitDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // getFlickrPhotos only enqueues the request and returns, so this coroutine ends at once.
        // The results arrive later through the Retrofit callback.
        job = GlobalScope.launch {
            getFlickrPhotos()
        }

        val adView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun buildRecyclerView() {
        mAdapter = AdapterTemplts(photosList)
        // Two vertical columns whose cells may differ in height.
        mRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mRecyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener(object : AdapterTemplts.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // While offline a tap does nothing and shows no message.
                if (Utility.isNetworkAvailable(context)) {
                    if (withBack) {
                        waitDialog.show()
                        // The full-size url_o image is decoded as a Bitmap. The result Intent is
                        // empty, so the bitmap reaches the caller only through the shared
                        // BitmapHelper.instance.
                        Glide.with(context).asBitmap().load(photosList[position].link).into(
                            object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    BitmapHelper.instance.bitmap = resource
                                    waitDialog.dismiss()
                                    setResult(RESULT_OK, Intent())
                                    finish()
                                }
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    super.onLoadFailed(errorDrawable)
                                    waitDialog.dismiss()
                                    Utility.showError(context, context.getString(R.string.app_ic_9))
                                }
                                // CustomTarget requires this override; nothing is released here
                                // because the bitmap has already been handed to BitmapHelper.
                                override fun onLoadCleared(placeholder: Drawable?) {}
                            })
                    }
                    else showDialog(photosList[position].link)
                }
            }
        })
    }

    /**
     * A new cancelable dialog is built for every tap, each with its own edit and download handlers
     * bound to this link.
     */
    private fun showDialog(link: String) {
        val myDialog = Dialog(context)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setCancelable(true)
        myDialog.setContentView(R.layout.dialog_temp)
        myDialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        myDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val edit = myDialog.findViewById<LinearLayout>(R.id.edit)
        val download = myDialog.findViewById<LinearLayout>(R.id.download)
        myDialog.show()
        edit.setOnClickListener {
            myDialog.dismiss()
            val intent = Intent(context, ActivityEditor::class.java)
            intent.putExtra("style", 0)
            intent.putExtra("uri1", link)
            intent.putExtra("uri2", "")
            startActivity(intent)
        }
        download.setOnClickListener {
            myDialog.dismiss()
            // On Android 11 (API 30) and above, the download starts without a permission request.
            // Below that, read and write external storage must both be granted, and if either is
            // denied an error is shown instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Utility.downloadPhoto(link, context)
            }
            else {
                PermissionX.init(this)
                    .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) Utility.downloadPhoto(link, context)
                        else Utility.showError(context, context.getString(R.string.app_ic_6))
                    }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow takes the same path as the back button.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        job?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the share item is handled here; any other item falls through to the superclass.
        if (item.itemId == R.id.share) {
            Utility.shareApp(context)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getFlickrPhotos() {
        // The base URL is the flickr.url system property when it is set, otherwise the public
        // Flickr API host. The whole call is capped at 15 seconds, and a timeout arrives in
        // onFailure.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("flickr.url", "https://api.flickr.com/")!!)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build())
            .build()
        val retrofitAPI = retrofit.create(ApiCall::class.java)
        val queryMap: HashMap<String, String> = HashMap()
        queryMap["method"] = "flickr.photosets.getPhotos"
        queryMap["api_key"] = "YOUR_FLICKR_API_KEY"
        queryMap["photoset_id"] = folderID
        queryMap["format"] = "json"
        // Only url_o is read below. A photo without that field makes getString throw, and the
        // catch then sends the whole load to runError rather than skipping that photo.
        queryMap["extras"] = "path_alias,url_o,url_sq"
        queryMap["page"] = ""
        val call: Call<String> = retrofitAPI.idPhotos(queryMap)
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                // Any non-2xx response goes straight to runError.
                if (response.isSuccessful) {
                    try {
                        // Drop the first 14 characters and the last one to get the bare JSON object
                        val jsonObject = JSONObject(response.body()!!.substring(14, response.body()!!.length - 1))
                        val array = jsonObject.getJSONObject("photoset").getJSONArray("photo")
                        for (i in 0 until array.length()) {
                            val link = array.getJSONObject(i).getString("url_o")
                            photosList.add(ItemPhoto(link))
                        }
                        // The spinner is hidden and the grid built only after every photo has
                        // parsed. An empty photo array still yields an empty grid with no error.
                        progress.visibility = View.GONE
                        buildRecyclerView()
                    }
                    catch (ignored: Exception) {
                        // Every exception (missing field, bad JSON, null body) ends in the same
                        // message and closes the screen.
                        runError()
                    }
                }
                else runError()
            }
            override fun onFailure(call: Call<String?>, t: Throwable) {
                runError()
            }
        })
    }

    /**
     * Shows the load error and finishes the activity. It is reached from both onResponse and
     * onFailure, so every failed load closes the screen.
     */
    fun runError() {
        Utility.showError(context, context.getString(R.string.app_ic_8))
        finish()
    }
}
