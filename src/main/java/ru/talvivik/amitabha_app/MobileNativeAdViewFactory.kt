/*
 * Builds each native-ad platform view: a FrameLayout that starts a myTarget NativeAd load for the
 * slot id in the creation arguments and answers on a per-view method channel. On load, the
 * listener builds a NativeAdView from the banner, registers it with the ad, adds it to the
 * container and sends "loaded". With no ad, it sends "failed" with the error message. Disposing
 * the view unregisters the ad's view.
 */
package ru.talvivik.amitabha_app

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.my.target.common.models.IAdLoadingError
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.banners.NativePromoBanner
import com.my.target.nativeads.views.NativeAdView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/// Creates a `ru.nova4k/native_ad` view: a container that loads a myTarget native ad for the
/// slot in the creation arguments and reports the outcome on `ru.nova4k/native_ad/<id>`.
internal class MobileNativeAdViewFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val channel = MethodChannel(messenger, "ru.nova4k/native_ad/$viewId")
        val container = FrameLayout(context)
        // A missing argument map, a missing slotId key or a non-Int value each fall back to slot
        // 0.
        val ad = NativeAd((args as? Map<*, *>)?.get("slotId") as? Int ?: 0, context)
        ad.setListener(object : NativeAd.NativeAdListener {
            override fun onLoad(banner: NativePromoBanner, ad: NativeAd) {
                val adView = NativeAdView(context).apply { setupView(banner) }
                ad.registerView(adView)
                container.addView(adView)
                channel.invokeMethod("loaded", null)
            }

            override fun onNoAd(error: IAdLoadingError, ad: NativeAd) {
                channel.invokeMethod("failed", error.message)
            }
        })
        // Loading starts before the view is returned, so "loaded" or "failed" can arrive any time
        // after create; the container stays empty until onLoad runs.
        ad.load()
        return object : PlatformView {
            override fun getView(): View = container

            override fun dispose() = ad.unregisterView()
        }
    }
}
