// Stand-in for the myTarget instream ad (an ad service, not served here): a load is answered with
// a preroll of one banner that plays for a second in a blank view standing for the ad's video.
package com.my.target.instreamads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.my.target.common.models.IAdLoadingError

class InstreamAd(private val slotId: Int, private val context: Context) {
    interface InstreamAdListener {
        fun onLoad(instreamAd: InstreamAd)
        fun onNoAd(error: IAdLoadingError, instreamAd: InstreamAd)
        fun onError(reason: String, instreamAd: InstreamAd)
        fun onBannerStart(instreamAd: InstreamAd, banner: InstreamAdBanner)
        fun onBannerComplete(instreamAd: InstreamAd, banner: InstreamAdBanner)
        fun onBannerPause(instreamAd: InstreamAd, banner: InstreamAdBanner)
        fun onBannerResume(instreamAd: InstreamAd, banner: InstreamAdBanner)
        fun onBannerTimeLeftChange(timeLeft: Float, duration: Float, instreamAd: InstreamAd)
        fun onComplete(section: String, instreamAd: InstreamAd)
        fun onBannerShouldClose()
        fun onVideoMotionBannerStart(instreamAd: InstreamAd, banner: InstreamAdVideoMotionBanner)
        fun onVideoMotionBannerComplete(instreamAd: InstreamAd, banner: InstreamAdVideoMotionBanner)
        fun onVideoMotionBannerShouldClose(instreamAd: InstreamAd, banner: InstreamAdVideoMotionBanner)
        fun onPostViewStart()
        fun onPostViewComplete()
    }

    class InstreamAdBanner

    class InstreamAdVideoMotionBanner

    private val handler = Handler(Looper.getMainLooper())
    private var listener: InstreamAdListener? = null
    var player: InstreamAdPlayer? = null
        private set

    fun setListener(listener: InstreamAdListener?) {
        this.listener = listener
    }

    fun getListener() = listener

    fun useDefaultPlayer() {
        // This is a blank grey view here, where the SDK's default player shows the ad's video.
        player = InstreamAdPlayer(View(context).apply { setBackgroundColor(Color.DKGRAY) })
    }

    fun load() {
        Log.i("MyTarget", "instream load slot=$slotId")
        handler.post { listener?.onLoad(this) }
    }

    /**
     * Only start and completion are reported here; the myTarget SDK also reports the time left
     * while the banner plays.
     */
    fun startPreroll() {
        val banner = InstreamAdBanner()
        Log.i("MyTarget", "instream preroll start slot=$slotId")
        listener?.onBannerStart(this, banner)
        handler.postDelayed({
            listener?.onBannerComplete(this, banner)
            listener?.onComplete("preroll", this)
        }, 1000)
    }

    fun skip() = stop()

    fun skipBanner() = stop()

    fun stop() = handler.removeCallbacksAndMessages(null)
}

class InstreamAdPlayer(val view: View)
