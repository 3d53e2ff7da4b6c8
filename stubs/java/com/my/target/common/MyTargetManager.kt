// Stand-in for the myTarget ad SDK's manager (an ad service, not served here).
package com.my.target.common

import android.util.Log

object MyTargetManager {
    fun setDebugMode(debugMode: Boolean) {
        Log.i("MyTarget", "debugMode=$debugMode")
    }
}
