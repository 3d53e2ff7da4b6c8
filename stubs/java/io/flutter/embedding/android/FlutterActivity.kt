// Stand-in for the Flutter embedding's activity (the engine is not served here): it creates the
// engine and the view that Flutter draws into, then lets the app configure the engine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FlutterView(this))
        configureFlutterEngine(FlutterEngine().also { flutterEngine = it })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

/** Where Flutter would draw; platform views are placed in it. */
class FlutterView(context: Context) : FrameLayout(context)
