// Stand-in for media3's track selection factories (a player, not served here): the stand-in
// ExoPlayer selects tracks itself from its parameters.
package androidx.media3.exoplayer.trackselection

import android.content.Context

class AdaptiveTrackSelection {
    class Factory(
        minDurationForQualityIncreaseMs: Int,
        maxDurationForQualityDecreaseMs: Int,
        minDurationToRetainAfterDiscardMs: Int,
        maxWidthToDiscard: Int,
        maxHeightToDiscard: Int,
        bandwidthFraction: Float,
    )
}

class DefaultTrackSelector(context: Context, trackSelectionFactory: AdaptiveTrackSelection.Factory)
