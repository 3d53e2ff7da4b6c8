// Stand-in for media3's ExoPlayer (a player and renderer, not served here). prepare() loads the
// item with a GET through the app's data source; an HLS master playlist gives the video tracks
// (#EXT-X-STREAM-INF RESOLUTION) and audio tracks (#EXT-X-MEDIA:TYPE=AUDIO NAME, LANGUAGE), and the
// first variant's #EXTINF lines the duration. Nothing is decoded: the position follows the clock
// while playing, and the first frame is reported when the player is first ready with a video track.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException

class ExoPlayer private constructor(
    private val source: OkHttpDataSource.Factory,
    private val bandwidthMeter: DefaultBandwidthMeter?,
) : Player {
    class Builder(context: Context, renderersFactory: DefaultRenderersFactory? = null) {
        private var source: OkHttpDataSource.Factory? = null
        private var bandwidthMeter: DefaultBandwidthMeter? = null

        fun setBandwidthMeter(bandwidthMeter: DefaultBandwidthMeter) = apply { this.bandwidthMeter = bandwidthMeter }

        /**
         * The selector is ignored here; this stub picks tracks itself from
         * trackSelectionParameters, while media3's player picks them through the selector.
         */
        fun setTrackSelector(trackSelector: DefaultTrackSelector) = this

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory) = apply { source = factory.dataSourceFactory.upstream }

        /**
         * The load control is ignored here, unlike media3, whose player buffers by it.
         */
        fun setLoadControl(loadControl: DefaultLoadControl) = this

        /**
         * Without setMediaSourceFactory, build throws in this stub, while media3's builder falls
         * back to a default media source factory.
         */
        fun build() = ExoPlayer(checkNotNull(source) { "A media source factory is required" }, bandwidthMeter)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val analyticsListeners = mutableListOf<AnalyticsListener>()
    private var item: MediaItem? = null
    private var groups = emptyList<TrackGroup>()
    private var positionMs = 0L
    private var positionAt = 0L
    private var firstFrame = false
    private val ending = Runnable { setState(Player.STATE_ENDED) }

    var playbackState = Player.STATE_IDLE
        private set
    var playWhenReady = false
        private set
    var duration = C.TIME_UNSET
        private set
    var currentTracks = Tracks(emptyList())
        private set
    var videoSize = VideoSize(0, 0)
        private set
    /**
     * The volume is only stored here; media3 applies it to the audio output.
     */
    var volume = 1f
    var trackSelectionParameters = TrackSelectionParameters()
        set(value) {
            field = value
            if (groups.isNotEmpty()) selectTracks()
        }
    val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    val currentPosition: Long
        get() {
            val now = SystemClock.elapsedRealtime()
            val position = if (isPlaying) positionMs + now - positionAt else positionMs
            return if (duration == C.TIME_UNSET) position else position.coerceAtMost(duration)
        }
    /**
     * Buffering is not modelled: the buffered position equals the play position and the buffered
     * duration is always 0, unlike media3.
     */
    val bufferedPosition get() = currentPosition
    val totalBufferedDuration get() = 0L
    val videoFormat: Format?
        get() = currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
            ?.let { group -> (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat) }
    /**
     * This is always null here, while media3 gives the video decoder's counters while video is
     * being played.
     */
    val videoDecoderCounters: DecoderCounters? get() = null

    fun addListener(listener: Player.Listener) = listeners.add(listener)

    fun removeListener(listener: Player.Listener) = listeners.remove(listener)

    fun addAnalyticsListener(listener: AnalyticsListener) = analyticsListeners.add(listener)

    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        item = mediaItem
        positionMs = startPositionMs
    }

    fun prepare() {
        val item = item ?: return
        Log.i("ExoPlayer", "prepare ${item.uri} type=${item.mimeType} at ${positionMs}ms")
        firstFrame = false
        setState(Player.STATE_BUFFERING)
        handler.post { if (this.item === item && playbackState == Player.STATE_BUFFERING) load(item) }
    }

    fun play() = setPlayWhenReady(true)

    fun pause() = setPlayWhenReady(false)

    fun seekTo(positionMs: Long) {
        this.positionMs = positionMs.coerceAtLeast(0).let { if (duration == C.TIME_UNSET) it else it.coerceAtMost(duration) }
        positionAt = SystemClock.elapsedRealtime()
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
            setState(Player.STATE_BUFFERING)
            handler.post { if (playbackState == Player.STATE_BUFFERING) setState(Player.STATE_READY) }
        }
        notifyListeners {}
    }

    fun stop() {
        positionMs = currentPosition
        setState(Player.STATE_IDLE)
    }

    fun clearMediaItems() {
        item = null
        groups = emptyList()
        duration = C.TIME_UNSET
        currentTracks = Tracks(emptyList())
        notifyListeners { it.onTracksChanged(currentTracks) }
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        item = null
        playbackState = Player.STATE_IDLE
    }

    private fun load(item: MediaItem) {
        try {
            val playlist = read(item.uri)
            val video = mutableListOf<Pair<Format, String>>()
            val audio = mutableListOf<Format>()
            playlist.forEachIndexed { index, line ->
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    val size = attribute(line, "RESOLUTION")?.split("x")?.map(String::toInt)
                    video += Format(size?.get(0) ?: -1, size?.get(1) ?: -1) to playlist[index + 1]
                } else if (line.startsWith("#EXT-X-MEDIA") && attribute(line, "TYPE") == "AUDIO") {
                    audio += Format(label = attribute(line, "NAME"), language = attribute(line, "LANGUAGE"))
                }
            }
            val media = video.firstOrNull()?.let { read(item.uri.toHttpUrl().resolve(it.second).toString()) } ?: playlist
            val seconds = media.filter { it.startsWith("#EXTINF:") }.sumOf { it.substring(8).substringBefore(',').toDouble() }
            duration = if (seconds > 0) (seconds * 1000).toLong() else C.TIME_UNSET
            groups = listOfNotNull(
                TrackGroup(C.TRACK_TYPE_VIDEO, video.map { it.first }).takeIf { video.isNotEmpty() },
                TrackGroup(C.TRACK_TYPE_AUDIO, audio).takeIf { audio.isNotEmpty() },
            )
            selectTracks()
            setState(Player.STATE_READY)
        } catch (e: IOException) {
            val name = if (e is OkHttpDataSource.InvalidResponseCodeException) "ERROR_CODE_IO_BAD_HTTP_STATUS" else "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            setState(Player.STATE_IDLE)
            notifyListeners { it.onPlayerError(PlaybackException(name, e)) }
        }
    }

    private fun read(url: String): List<String> {
        val started = System.nanoTime()
        val bytes = try {
            source.read(url)
        } catch (e: IOException) {
            analyticsListeners.forEach { it.onLoadError(AnalyticsListener.EventTime(), LoadEventInfo(0, 0), MediaLoadData(), e, false) }
            throw e
        }
        val elapsedMs = (System.nanoTime() - started) / 1_000_000
        Log.i("ExoPlayer", "loaded $url: ${bytes.size} bytes in ${elapsedMs}ms")
        bandwidthMeter?.onTransfer(bytes.size.toLong(), elapsedMs)
        analyticsListeners.forEach { it.onLoadCompleted(AnalyticsListener.EventTime(), LoadEventInfo(bytes.size.toLong(), elapsedMs), MediaLoadData()) }
        return String(bytes).lines().map(String::trim)
    }

    private fun attribute(line: String, name: String) =
        Regex("""[:,]$name=(?:"([^"]*)"|([^,]*))""").find(line)?.groupValues?.let { it[1].ifEmpty { it[2] } }

    private fun selectTracks() {
        val parameters = trackSelectionParameters
        currentTracks = Tracks(groups.map { group ->
            val formats = group.formats
            val selected = when {
                group.type in parameters.disabledTrackTypes -> emptyList()
                parameters.overrides[group] != null -> parameters.overrides.getValue(group).trackIndices
                group.type == C.TRACK_TYPE_VIDEO -> listOfNotNull(formats.indices
                    .filter { formats[it].width <= parameters.maxVideoWidth && formats[it].height <= parameters.maxVideoHeight }
                    .maxByOrNull { formats[it].height })
                else -> listOf(0)
            }
            Tracks.Group(group, BooleanArray(formats.size) { it in selected })
        })
        notifyListeners { it.onTracksChanged(currentTracks) }
        if (playbackState == Player.STATE_READY) showVideo()
    }

    private fun showVideo() {
        val format = videoFormat ?: return
        if (videoSize != VideoSize(format.width, format.height)) {
            videoSize = VideoSize(format.width, format.height)
            notifyListeners { it.onVideoSizeChanged(videoSize) }
        }
        if (!firstFrame) {
            firstFrame = true
            notifyListeners { it.onRenderedFirstFrame() }
        }
    }

    private fun setPlayWhenReady(playWhenReady: Boolean) {
        positionMs = currentPosition
        positionAt = SystemClock.elapsedRealtime()
        this.playWhenReady = playWhenReady
        scheduleEnd()
        notifyListeners {}
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        positionMs = if (state == Player.STATE_ENDED) duration else currentPosition
        positionAt = SystemClock.elapsedRealtime()
        playbackState = state
        scheduleEnd()
        notifyListeners { it.onPlaybackStateChanged(state) }
        if (state == Player.STATE_READY) showVideo()
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(ending)
        if (isPlaying && duration != C.TIME_UNSET) handler.postDelayed(ending, duration - currentPosition)
    }

    private fun notifyListeners(event: (Player.Listener) -> Unit) = listeners.toList().forEach {
        event(it)
        it.onEvents(this, Player.Events())
    }
}

class DecoderCounters(val renderedOutputBufferCount: Int, val droppedBufferCount: Int)

class DefaultRenderersFactory(context: Context) {
    /**
     * The selector is ignored here, while media3's renderers use it to choose codecs.
     */
    fun setMediaCodecSelector(mediaCodecSelector: MediaCodecSelector) = this
}

class DefaultLoadControl {
    class Builder {
        /**
         * Each setter of this builder ignores its arguments, unlike media3, whose load control
         * buffers by these limits.
         */
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) = this

        fun setTargetBufferBytes(targetBufferBytes: Int) = this

        fun setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSizeThresholds: Boolean) = this

        fun build() = DefaultLoadControl()
    }
}
