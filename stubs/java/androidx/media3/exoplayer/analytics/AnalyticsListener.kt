// Stand-in for media3's analytics listener (a player, not served here).
package androidx.media3.exoplayer.analytics

import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

interface AnalyticsListener {
    /**
     * EventTime carries no data here, unlike media3's, which holds timing and timeline.
     */
    class EventTime

    fun onLoadCompleted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}

    fun onLoadError(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {}
}
