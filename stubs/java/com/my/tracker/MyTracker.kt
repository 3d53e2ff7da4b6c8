// Stand-in for the myTracker analytics SDK (an analytics service, not served here): it records the
// key, the settings and each tracked event, and writes them to the log.
package com.my.tracker

import android.app.Application
import android.util.Log

object MyTracker {
    private val config = MyTrackerConfig()

    fun setDebugMode(debugMode: Boolean) {
        Log.i("MyTracker", "debugMode=$debugMode")
    }

    fun getTrackerConfig() = config

    fun initTracker(sdkKey: String, application: Application) {
        Log.i("MyTracker", "initTracker key=$sdkKey $config")
    }

    fun trackEvent(name: String, eventParams: Map<String, String>?) {
        Log.i("MyTracker", "trackEvent $name $eventParams")
    }
}

class MyTrackerConfig {
    private var trackingLocation = true
    private var autotrackingPurchase = true
    private var trackingLaunch = true

    fun setTrackingLocationEnabled(enabled: Boolean) = apply { trackingLocation = enabled }

    fun setAutotrackingPurchaseEnabled(enabled: Boolean) = apply { autotrackingPurchase = enabled }

    fun setTrackingLaunchEnabled(enabled: Boolean) = apply { trackingLaunch = enabled }

    override fun toString() =
        "trackingLocation=$trackingLocation autotrackingPurchase=$autotrackingPurchase trackingLaunch=$trackingLaunch"
}
