// Stand-in for the myTarget interstitial ad (an ad service, not served here): a load is answered
// with an ad; a shown ad is displayed for a second and then dismissed.
package com.my.target.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.my.target.common.models.IAdLoadingError

class InterstitialAd(private val slotId: Int, context: Context) {
    interface InterstitialAdListener {
        fun onLoad(ad: InterstitialAd)
        fun onNoAd(error: IAdLoadingError, ad: InterstitialAd)
        fun onClick(ad: InterstitialAd)
        fun onDisplay(ad: InterstitialAd)
        fun onDismiss(ad: InterstitialAd)
        fun onVideoCompleted(ad: InterstitialAd)
        fun onFailedToShow(ad: InterstitialAd)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: InterstitialAdListener? = null
    private var loaded = false

    fun setListener(listener: InterstitialAdListener?) {
        this.listener = listener
    }

    fun load() {
        Log.i("MyTarget", "interstitial load slot=$slotId")
        handler.post { loaded = true; listener?.onLoad(this) }
    }

    fun show() = handler.post {
        if (!loaded) return@post listener?.onFailedToShow(this) ?: Unit
        loaded = false
        Log.i("MyTarget", "interstitial display slot=$slotId")
        listener?.onDisplay(this)
        handler.postDelayed({
            Log.i("MyTarget", "interstitial dismiss slot=$slotId")
            listener?.onDismiss(this)
        }, 1000)
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        listener = null
    }
}
