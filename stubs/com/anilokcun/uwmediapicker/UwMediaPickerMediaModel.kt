// Stand-in for UwMediaPicker's picked-media model (com.anilokcun.uwmediapicker).
// One picked image, given back to the launch callback.
package com.anilokcun.uwmediapicker

/**
 * [mediaPath] is the absolute path of the image file on the device.
 */
data class UwMediaPickerMediaModel(val mediaPath: String)
