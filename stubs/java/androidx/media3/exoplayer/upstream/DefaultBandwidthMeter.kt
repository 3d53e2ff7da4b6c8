// Stand-in for media3's bandwidth meter (a player, not served here): the estimate starts at the
// initial value and then follows the last transfer.
package androidx.media3.exoplayer.upstream

import android.content.Context

class DefaultBandwidthMeter private constructor(bitrateEstimate: Long) {
    var bitrateEstimate = bitrateEstimate
        private set

    fun onTransfer(bytes: Long, elapsedMs: Long) {
        bitrateEstimate = bytes * 8_000 / elapsedMs.coerceAtLeast(1)
    }

    class Builder(context: Context) {
        private var initialBitrateEstimate = 1_000_000L

        fun setInitialBitrateEstimate(initialBitrateEstimate: Long) = apply { this.initialBitrateEstimate = initialBitrateEstimate }

        fun build() = DefaultBandwidthMeter(initialBitrateEstimate)
    }
}
