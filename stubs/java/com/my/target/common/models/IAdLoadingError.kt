// Stand-in for the myTarget ad SDK's load error (an ad service, not served here).
package com.my.target.common.models

interface IAdLoadingError {
    val message: String
}
