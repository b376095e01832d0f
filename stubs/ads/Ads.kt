// Plain stand-in for the Google Mobile Ads SDK (play-services-ads is not served): it serves no ad; an
// AdView is a box that shows the word "Ad" once an ad is requested, so the banner slot is seen.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
    private var adSize: AdSize? = null

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }

    fun setAdSize(size: AdSize) {
        // Only stored, never used for sizing, whereas the real AdView lays itself out at this
        // size.
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
    }

    /** No ad is held, so there is nothing to free. */
    fun destroy() {}
}
