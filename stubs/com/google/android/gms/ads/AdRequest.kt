// Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest and its Builder).
// It carries no targeting data; it only exists so AdView.loadAd can be called as before.
package com.google.android.gms.ads

/**
 * An empty ad request, made only through [Builder].
 */
class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
