// Stand-in for the myTarget native ad (an ad service, not served here): a load is answered with a
// banner.
package com.my.target.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.my.target.common.models.IAdLoadingError
import com.my.target.nativeads.banners.NativePromoBanner

class NativeAd(private val slotId: Int, context: Context) {
    interface NativeAdListener {
        fun onLoad(banner: NativePromoBanner, ad: NativeAd)
        fun onNoAd(error: IAdLoadingError, ad: NativeAd)
    }

    private var listener: NativeAdListener? = null

    fun setListener(listener: NativeAdListener?) {
        this.listener = listener
    }

    fun getListener() = listener

    fun load() {
        Log.i("MyTarget", "native load slot=$slotId")
        Handler(Looper.getMainLooper()).post { listener?.onLoad(NativePromoBanner(), this) }
    }

    /**
     * This only logs here; the myTarget SDK tracks impressions and clicks on the registered view.
     */
    fun registerView(view: View) {
        Log.i("MyTarget", "native registerView slot=$slotId")
    }

    fun unregisterView() {
        Log.i("MyTarget", "native unregisterView slot=$slotId")
    }
}
