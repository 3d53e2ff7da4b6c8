package ru.talvivik.amitabha_app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.OkHttpClient

/// The app's one HTTP client. Each player derives its own from it, so they share the
/// connection pool and dispatcher.
internal val mobilePlaybackHttpClient = OkHttpClient()

/**
 * Reports the protocol of the connection each request uses, e.g. "http/1.1" or "h2", to the
 * view's events.
 */
internal class HttpEventListener(private val view: MobilePlaybackView) : EventListener() {
    override fun connectionAcquired(call: Call, connection: Connection) {
        view.protocol = connection.protocol().toString()
    }
}

/// Creates the inline player for each `ru.nova4k/mobile_player` view that Flutter asks for.
internal class MobilePlaybackViewFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        MobilePlaybackView(context, viewId, messenger)
}
