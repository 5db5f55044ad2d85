package com.privevik.araby.home

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Helpers shared by every screen: network state, messages, downloads, sharing and saving.
 */
object Utility {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun showError(context: Context, message: String) {
        Toasty.error(context, message, Toast.LENGTH_LONG, false).show()
    }

    fun downloadPhoto(link: String, context: Context) {
        download(link, context, Environment.DIRECTORY_PICTURES)
    }

    fun downloadVideo(link: String, context: Context) {
        download(link, context, Environment.DIRECTORY_MOVIES)
    }

    /**
     * The system download manager saves the link in the shared folder, under the link's last path
     * segment.
     */
    private fun download(link: String, context: Context, folder: String) {
        val uri = Uri.parse(link)
        val name = uri.lastPathSegment ?: System.currentTimeMillis().toString()
        val request = DownloadManager.Request(uri)
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(folder, name)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    fun shareApp(context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.packageName)
        context.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Writes the bitmap as a JPEG into the device's pictures: through MediaStore from Android 10,
     * as a file in the public Pictures folder below it.
     */
    fun saveImageToStorage(context: Context, bitmap: Bitmap): Boolean {
        val name = "IMG_" + System.currentTimeMillis() + ".jpg"
        return try {
            val stream: OutputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                context.contentResolver.openOutputStream(uri)!!
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                dir.mkdirs()
                FileOutputStream(File(dir, name))
            }
            stream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            false
        }
    }
}
