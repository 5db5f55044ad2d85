/*
 * Holds one shared nullable Bitmap, reached through the companion's instance.
 */
package com.privevik.araby.editphoto

import android.graphics.Bitmap

class BitmapHelper {

    var bitmap : Bitmap? = null

    companion object {
        val instance = BitmapHelper()
    }

}
