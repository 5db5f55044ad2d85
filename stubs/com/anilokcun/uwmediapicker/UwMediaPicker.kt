// Stand-in for UwMediaPicker (com.anilokcun.uwmediapicker.UwMediaPicker), the image picker opened
// from the templates screen. It shows UwMediaPickerDialog, a dialog built in code, and hands the
// chosen files back through the launch callback.
package com.anilokcun.uwmediapicker

import androidx.appcompat.app.AppCompatActivity

/**
 * Settings are chained before [launch]. The callback runs only when the user taps OK; closing the
 * picker any other way calls nothing.
 */
class UwMediaPicker private constructor(private val activity: AppCompatActivity) {

    /** Only the image gallery is offered. */
    enum class GalleryMode { ImageGallery }

    private var gridColumnCount = 3
    private var maxSelectableMediaCount = 1

    /** Only images are offered, whatever the mode. */
    fun setGalleryMode(mode: GalleryMode): UwMediaPicker = this

    fun setGridColumnCount(count: Int): UwMediaPicker {
        gridColumnCount = count
        return this
    }

    fun setMaxSelectableMediaCount(count: Int): UwMediaPicker {
        maxSelectableMediaCount = count
        return this
    }

    /** The picker is a dialog, with no status bar of its own to tint. */
    fun setLightStatusBar(light: Boolean): UwMediaPicker = this

    /**
     * Opens the picker. [onMediaSelected] gets the ticked images in the order they were ticked,
     * possibly an empty list when OK is tapped with nothing ticked.
     */
    fun launch(onMediaSelected: (List<UwMediaPickerMediaModel>?) -> Unit) {
        UwMediaPickerDialog(activity, gridColumnCount, maxSelectableMediaCount, onMediaSelected).show()
    }

    companion object {
        @JvmStatic
        fun with(activity: AppCompatActivity): UwMediaPicker = UwMediaPicker(activity)
    }
}
