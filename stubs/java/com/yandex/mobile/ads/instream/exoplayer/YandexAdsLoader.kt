// Stand-in for the Yandex Mobile Ads instream loader for ExoPlayer (an ad service, not served
// here): it takes the player and the page id, and plays no ad.
package com.yandex.mobile.ads.instream.exoplayer

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

class YandexAdsLoader(context: Context, private val pageId: String) {
    fun setPlayer(player: ExoPlayer?) {
        Log.i("YandexAdsLoader", "page=$pageId player=${if (player == null) "none" else "set"}")
    }

    fun release() {
        Log.i("YandexAdsLoader", "page=$pageId released")
    }
}
