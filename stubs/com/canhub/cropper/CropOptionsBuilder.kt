// Stand-in for the cropper's `options(uri) { ... }` builder function (package com.canhub.cropper),
// which the served android-image-cropper 4.5.0 does not have. It fills the served library's
// CropImageOptions and wraps it in its CropImageContractOptions.
package com.canhub.cropper

import android.graphics.Bitmap
import android.net.Uri

/**
 * Receiver of the options lambda. Each setter writes one field of [cropImageOptions]; fields that
 * are never set keep the library's defaults.
 */
class CropOptionsBuilder internal constructor() {

    internal val cropImageOptions = CropImageOptions()

    fun setGuidelines(guidelines: CropImageView.Guidelines) {
        cropImageOptions.guidelines = guidelines
    }

    fun setOutputCompressFormat(format: Bitmap.CompressFormat) {
        cropImageOptions.outputCompressFormat = format
    }

    fun setBorderLineColor(color: Int) {
        cropImageOptions.borderLineColor = color
    }

    fun setActivityTitle(title: CharSequence) {
        cropImageOptions.activityTitle = title
    }

    fun setAllowFlipping(allow: Boolean) {
        cropImageOptions.allowFlipping = allow
    }

    /** [icon] is a drawable resource id shown on the crop screen's confirm button. */
    fun setCropMenuCropButtonIcon(icon: Int) {
        cropImageOptions.cropMenuCropButtonIcon = icon
    }
}

/**
 * Builds the contract input for CropImageContract: the image at [uri] (null lets the cropper ask
 * for one) with the options set inside [builder].
 */
fun options(uri: Uri? = null, builder: CropOptionsBuilder.() -> Unit = {}): CropImageContractOptions {
    val options = CropOptionsBuilder().apply(builder)
    return CropImageContractOptions(uri, options.cropImageOptions)
}
