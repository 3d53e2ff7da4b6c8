// Stand-in for the myTarget ready-made native ad view (an ad service, not served here): a blank
// placeholder for the ad's pictures and texts.
package com.my.target.nativeads.views

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.my.target.nativeads.banners.NativePromoBanner

class NativeAdView(context: Context) : FrameLayout(context) {
    fun setupView(banner: NativePromoBanner) = setBackgroundColor(Color.LTGRAY)
}
