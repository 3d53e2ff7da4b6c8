// Stand-in for the Flutter engine (not served here): it holds the messenger that links the app's
// channels to Dart, and the platform views' registry. No Dart runs in it.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
