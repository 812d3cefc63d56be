/*
 * Stand-in for the ad SDK (play-services-ads), which is not served here and whose ad service is not
 * rebuilt. Only what the app calls; no ad service is reached, so no ad ever loads or shows.
 */
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int)

/** Takes no room on screen, since no ad ever loads into it. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {}

    fun destroy() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)
}

/** Takes no use of the context, since the app builds it before its activity is attached. */
class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    /**
     * Always false, unlike the SDK, where it turns true once an ad loads.
     */
    val isLoaded = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
