// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView).
// No ad service is built here: the view stays an empty frame and loadAd shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * An empty frame that takes the banner's place in the layouts, so the screens inflate and run
 * without an ad network.
 */
class AdView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Nothing is fetched and nothing is drawn; the frame stays empty. */
    fun loadAd(request: AdRequest) {
    }
}
