// Stand-in for Flutter's platform views (not served here): the registry of view factories, and
// the creation that a Flutter widget asks for.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()

    fun createView(context: Context, viewType: String, viewId: Int, args: Any?): PlatformView =
        registry.factories[viewType]?.create(context, viewId, args) ?: error("No factory for $viewType")
}

class PlatformViewRegistry {
    internal val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
        factories.putIfAbsent(viewTypeId, factory) == null
}
